package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A Beginner lesson from the hub, its notes played, its reward claimed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class LessonTest extends AppTest {
    private Main main;

    /** A fresh process: no lesson taken yet. */
    @Before
    public void freshLessons() {
        Lessons.createLessons();
    }

    @Test
    public void firstBeginnerLessonPlayedRightEarnsItsReward() throws Exception {
        Lessons lessons = openFirstLesson();
        int gold = Lessons.lessons.get(1).category.lessonCount;
        int before = Keyboard.Companion.getScore();
        for (Recorder.Event e : notes()) if (e.action == SoundThread.JobType.PLAY) tapKey(key(e));
        assertEquals(View.VISIBLE, main.findViewById(R.id.LessonPopupYay).getVisibility());

        main.findViewById(R.id.LessonPopupYay).performClick();
        for (int t = 0; t < 30 && main.findViewById(R.id.LessonPopup).getVisibility() != View.GONE; t++) settle(100);
        settle(1500); // the coins fly in
        assertEquals(View.GONE, main.findViewById(R.id.LessonPopup).getVisibility());
        assertEquals(before + gold, Keyboard.Companion.getScore());

        // Back from the keyboard: the list the user left shows again, the lesson done.
        main.finish();
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(lessons);
        instrumentation.callActivityOnResume(lessons);
        assertEquals("100%", ((TextView) row(lessons, 0).getChildAt(1)).getText().toString());
    }

    @Test
    public void aWrongNoteEndsInTryAgain() throws Exception {
        openFirstLesson();
        // The next white key up instead of the first note.
        tapKey(key(notes().get(0)) + 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LessonPopupTryAgain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LessonPopupYay).getVisibility());
        // Giving up gives the keyboard its own settings back.
        main.findViewById(R.id.LessonPopupCancel).performClick();
        assertEquals(0, Keyboard.Companion.getVolumeLevel());
    }

    /** A new process shows the progress the last one saved, and keeps it saved. */
    @Test
    public void progressSavedBeforeARestartShowsAndStaysSaved() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putInt("streakDays", 1).putString("lessonProgress", "0,0,100").commit();
        // In a new process the lessons are built by the start.
        forgetLessons();
        Room room = startApp();
        find(room.getWindow().getDecorView(), R.drawable.roombook).performClick();
        new Instrumentation().callActivityOnPause(room);
        Lessons lessons = follow(room, Lessons.class);
        lessons.findViewById(R.id.BeginnerButton).performClick();
        assertEquals("100%", ((TextView) row(lessons, 1).getChildAt(1)).getText().toString());
        assertTrue(prefs.getString("lessonProgress", "").startsWith("0,0,100,"));
    }

    /** A new process that restores the lessons screen first still lists the lessons. */
    @Test
    public void lessonsScreenRestoredFirstListsTheLessons() throws Exception {
        forgetLessons();
        Lessons lessons = Robolectric.buildActivity(Lessons.class).setup().get();
        lessons.findViewById(R.id.BeginnerButton).performClick();
        assertTrue(((ViewGroup) lessons.findViewById(R.id.LessonsList)).getChildCount() > 0);
    }

    /** As in a new process: no lessons built yet. */
    private static void forgetLessons() throws ReflectiveOperationException {
        Field loaded = Lessons.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Lessons.lessons.clear();
    }

    /** Hub → Lessons → Beginner → lesson 1 → Main; listens to the song and proceeds. */
    private Lessons openFirstLesson() throws Exception {
        // A returning user: consent given earlier, so no tutorial leads the way.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("streakDays", 1).commit();
        Room room = startApp();
        find(room.getWindow().getDecorView(), R.drawable.roombook).performClick();
        Lessons lessons = follow(room, Lessons.class);
        lessons.findViewById(R.id.BeginnerButton).performClick();
        Button start = (Button) row(lessons, 0).getChildAt(2);
        assertEquals(Keyboard.Companion.getStringResource(R.string.Start), start.getText().toString());
        start.performClick();
        main = follow(lessons, Main.class);
        settle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LessonPopup).getVisibility());
        View proceed = main.findViewById(R.id.LessonPopupProceed);
        assertTrue(!proceed.isEnabled());
        main.findViewById(R.id.LessonPopupListen).performClick();
        for (int t = 0; t < 100 && !proceed.isEnabled(); t++) settle(100);
        assertTrue("the song played to its end", proceed.isEnabled());
        proceed.performClick();
        settle(400);
        return lessons;
    }

    private static LinearLayout row(Lessons lessons, int i) {
        return (LinearLayout) ((ViewGroup) lessons.findViewById(R.id.LessonsList)).getChildAt(i);
    }

    private static List<Recorder.Event> notes() {
        return new ArrayList<>(Keyboard.Companion.getPurchaseList());
    }

    /** The key a lesson note lights: its pitch plus the lesson's transposition. */
    private static int key(Recorder.Event e) {
        return (int) e.pitchBend + Keyboard.Companion.getScrollSpeed();
    }

    private void tapKey(int key) throws Exception {
        KeyboardWidget widget = main.keyboardWidget;
        Method hit = KeyboardWidget.class.getDeclaredMethod("hitTest", int.class, int.class);
        hit.setAccessible(true);
        int y = Keyboard.Companion.getScreenHeight() - 10;
        for (int x = 0; x < widget.getWidth(); x++) {
            if (((android.util.Pair<?, ?>) hit.invoke(widget, x, y)).first.equals(key)) {
                long t = SystemClock.uptimeMillis();
                widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 5, y, 0));
                settle(200);
                widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 5, y, 0));
                settle(100);
                return;
            }
        }
        throw new AssertionError("no key " + key + " on screen");
    }

}
