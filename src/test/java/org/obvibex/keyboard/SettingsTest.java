package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Settings (opened from the keyboard): note names and transpose kept over a restart; payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class SettingsTest extends AppTest {

    /** Binding the app's own UpdateService hands back its messenger, as the system does. */
    @Test
    public void noteNamesAndTransposeKeptAfterRestart() throws Exception {
        Room room = startApp();
        Main main = openKeyboard(room);
        float before = playedPitch(main.keyboardWidget);
        touch(main.keyboardWidget, main.keyboardWidget.settingsButton.x + 2, main.keyboardWidget.settingsButton.y + 2);
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
        Settings settings = screen.get();
        assertEquals(Keyboard.NotationMode.ALL, Keyboard.Companion.getNotationMode());
        plus(settings.findViewById(R.id.NoteNamesText)).performClick();
        plus(settings.findViewById(R.id.TransposeText)).performClick();
        plus(settings.findViewById(R.id.TransposeText)).performClick();
        assertEquals(Keyboard.Companion.getStringResource(R.string.DoReMi), ((TextView) settings.findViewById(R.id.NoteNamesText)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.TransposeText)).getText().toString().endsWith(" D"));
        settle(200);
        // Leaving the screen saves; a restart starts with fresh values and loads them.
        screen.pause().stop().destroy();
        Keyboard.Companion.setNotationMode(Keyboard.NotationMode.ALL);
        Keyboard.Companion.setSessionKey(0);
        room = startApp();
        assertEquals(Keyboard.NotationMode.DOREMI, Keyboard.Companion.getNotationMode());
        assertEquals(2, Keyboard.Companion.getSessionKey());
        main = openKeyboard(room);
        KeyboardWidget widget = main.keyboardWidget;
        List<String> labels = new ArrayList<>();
        widget.draw(new Canvas(android.graphics.Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        assertTrue(labels.toString(), labels.contains("Sol"));
        assertTrue(labels.toString(), labels.stream().noneMatch(l -> l.matches("[A-G]#?\\d+")));
        // The same key now sounds two semitones higher.
        assertEquals(before + 2, playedPitch(widget), 0.001f);
    }

    @Test
    public void paymentLeavesTheAppUnpaid() throws Exception {
        Room room = startApp();
        // The level star offers the next level's points for money.
        click(room, R.drawable.star);
        assertTrue(clickButton(room.findViewById(android.R.id.content), Keyboard.Companion.getStringResource(R.string.GetLevelPoints)));
        settle(200);
        assertFalse(Keyboard.Companion.isAdsEnabled());
        Keyboard.Companion.loadSettings("", false);
        assertFalse(Keyboard.Companion.isAdsEnabled());
    }

    private static void click(Room room, int drawable) throws InterruptedException {
        ViewGroup hub = room.findViewById(R.id.room);
        for (int i = 0; i < hub.getChildCount(); i++) {
            View v = hub.getChildAt(i);
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
                v.performClick();
            }
        }
        settle(300);
    }

    private static boolean clickButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private Main openKeyboard(Room room) throws InterruptedException {
        click(room, R.drawable.roomkeyboard);
        Main main = follow(room, Main.class);
        settle(1500);
        return main;
    }

    /** The "+" button right of a setting's value. */
    private static View plus(View value) {
        ViewGroup row = (ViewGroup) value.getParent();
        return row.getChildAt(row.indexOfChild(value) + 1);
    }

    /** Holds a key on the left of the keyboard and returns the pitch the sound thread plays. */
    private static float playedPitch(KeyboardWidget widget) throws InterruptedException {
        float x = Keyboard.Companion.getScreenWidth() / 4f, y = Keyboard.Companion.getScreenHeight() - 5;
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(200);
        float pitch = Keyboard.Companion.getSoundThread().activeSounds.getLast().rate;
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        settle(300);
        return pitch;
    }

    private static void touch(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }
}
