package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Studio edits a recording's notes, undoes, saves, and asks to save on back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class StudioTest extends AppTest {
    @Test
    public void moveDeleteUndoSaveAndBackAsks() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        dir.mkdirs();
        File song = new File(dir, "Three.sav");
        StringBuilder sav = new StringBuilder("33\n10.71\n120\n6\n");
        for (int i = 0; i < 3; i++) {
            float pitch = 13 + 2 * i;
            sav.append("P\n").append(i).append("\n1.0\n1010\n0\n").append(pitch).append('\n').append(i * 500)
                    .append("\n0\n0\n0\n0\nS\n").append(i).append('\n').append(pitch).append('\n')
                    .append(i * 500 + 450).append("\n0\n");
        }
        Files.writeString(song.toPath(), sav.append("120\n120\n0\n").toString());

        // A returning user: no first-start tutorial stands in the way.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        Room room = startApp();
        find(room.getWindow().getDecorView(), R.drawable.roomstudio).performClick();
        Studio studio = follow(room, Studio.class);
        settle(1000);
        List<View> notes = notes(studio);
        assertEquals("three notes on the roll", 3, notes.size());

        View moved = notes.get(0);
        float dx = moved.getWidth() * 3;
        drag(moved, dx);
        long movedTo = studio.pixelsToTicks((Float) notes(studio)
                .stream().filter(v -> v.getTag(R.string.ViewY).equals(moved.getTag(R.string.ViewY)))
                .findFirst().get().getTag(R.string.ViewX), 0);
        assertTrue("note moved later, to " + movedTo, movedTo > 500);

        notes.get(1).performClick();
        assertEquals(2, notes(studio).size());
        studio.undoEnabledIcon.performClick();
        assertEquals(3, notes(studio).size());

        studio.onBackPressed();
        text(studio.getWindow().getDecorView(), "Cancel");
        text(studio.getWindow().getDecorView(), "No");
        text(studio.getWindow().getDecorView(), "Yes").performClick();
        settle(100);
        assertTrue(studio.isFinishing());

        Recorder saved = new Recorder(RuntimeEnvironment.getApplication(), Keyboard.Companion.getSoundThread(), 100);
        assertTrue(saved.loadFromFile(RuntimeEnvironment.getApplication(), song.getPath(), -1));
        List<Long> starts = new ArrayList<>();
        for (Recorder.Event e : saved.events) if (e.action == SoundThread.JobType.PLAY) starts.add(e.time);
        assertEquals("all three notes saved: " + starts, 3, starts.size());
        assertTrue("moved note at its new time: " + starts, starts.contains(movedTo));
        assertTrue("untouched notes stay: " + starts, starts.contains(500L) && starts.contains(1000L));
    }

    /** Drags the view to the right by dx pixels with one finger. */
    private static void drag(View view, float dx) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        settle(100);
    }

    /** The note views on the piano roll, in the order they stand. */
    private static List<View> notes(Studio studio) {
        List<View> found = new ArrayList<>();
        notes(studio.getWindow().getDecorView(), found);
        found.sort((a, b) -> Float.compare((Float) a.getTag(R.string.ViewX), (Float) b.getTag(R.string.ViewX)));
        return found;
    }

    private static void notes(View view, List<View> found) {
        if ("E".equals(view.getTag(R.string.ViewType))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) notes(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static View text(View view, String label) {
        View found = findText(view, label);
        assertNotNull("no " + label, found);
        return found;
    }

    private static View findText(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

}
