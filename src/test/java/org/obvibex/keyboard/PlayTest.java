/*
 * Plays Main's keyboard with raw touch events sent to KeyboardWidget and checks the sound through
 * ShadowSoundPool's record of playbacks. The SoundPool is read by reflection from a static field
 * of SoundPlayer. Playbacks are matched to an instrument through its layer resource ids.
 * openKeyboard must run before the tap helpers, because they use the widget field it sets. Other
 * tests cover a two-finger drag on the volume knob and the window that turns to fill a portrait
 * screen.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.SoundPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

/** The hub's keyboard opens Main, whose keys, instrument selector and backing track sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class PlayTest extends AppTest {
    /**
     * Set by openKeyboard, or by the orientation test, which builds Main directly.
     */
    private Main main;
    private KeyboardWidget widget;

    @Test
    public void keysInstrumentAndBackingTrackSound() throws Exception {
        openKeyboard();
        // The shadow records every play along with its rate and volumes.
        ShadowSoundPool pool = shadowOf(pool());

        // Clearing first means only the taps below are counted.
        pool.clearPlayed();
        Instruments.Instrument piano = Instruments.instruments.get(Keyboard.Companion.getSelectedInstrumentIndex());
        // One third and two thirds of the width land on different keys in the bottom row.
        tapKey(widget.getWidth() / 3);
        tapKey(widget.getWidth() * 2 / 3);
        List<ShadowSoundPool.Playback> played = playbacks(pool, piano);
        // The check is at least two, not exactly two, since one tap may play more than one layer.
        assertTrue("two notes played, got " + played, played.size() >= 2);
        // Pitch comes from the playback rate of the same samples, so two keys must differ in rate
        // by more than 0.001.
        assertNotEquals("each note at its own rate", played.get(0).rate, played.get(1).rate, 0.001f);

        // ▶ and ◀ each move one step (Grand Piano, locked, is passed over).
        tap(widget.instrumentButton);
        tap(widget.keyboardDisplay.displayRight);
        assertEquals(Instruments.ePianoIndex, Keyboard.Companion.getSelectedInstrumentIndex());
        tap(widget.keyboardDisplay.displayLeft);
        assertEquals(Instruments.pianoIndex, Keyboard.Companion.getSelectedInstrumentIndex());
        tap(widget.keyboardDisplay.displayRight);
        Instruments.Instrument next = Instruments.instruments.get(Keyboard.Companion.getSelectedInstrumentIndex());
        tapKey(widget.getWidth() / 2);
        // The count with echo off is the baseline for the echo check below.
        int plain = playbacks(pool, next).size();
        assertTrue("new instrument played", plain > 0);

        // With echo on, a held key is heard again after a delay, quieter each time.
        tap(widget.EchoButton);
        pool.clearPlayed();
        tapKey(widget.getWidth() / 2);
        // The 500 ms wait lets the delayed repeats play.
        settle(500);
        List<ShadowSoundPool.Playback> echoed = playbacks(pool, next);
        assertTrue("more plays with echo than the " + plain + " without: " + echoed, echoed.size() > plain);
        // The last repeat is compared with the first play by left volume.
        assertTrue("quieter", echoed.get(echoed.size() - 1).leftVolume < echoed.get(0).leftVolume);

        pool.clearPlayed();
        // startButton starts the backing track, which gets 1500 ms to play drums.
        tap(widget.startButton);
        settle(1500);
        List<Integer> drums = new ArrayList<>();
        // Only instruments after lastMelodicIndex are checked as drums.
        for (int i = Instruments.lastMelodicIndex + 1; i < Instruments.instruments.size(); i++) {
            if (!playbacks(pool, Instruments.instruments.get(i)).isEmpty()) drums.add(i);
        }
        assertTrue("drums played", !drums.isEmpty());
    }

    /** A finger dragging the volume knob keeps it when another finger, down before it, lifts. */
    @Test
    public void knobDragOutlastsAnotherFinger() throws Exception {
        openKeyboard();
        float before = Keyboard.Companion.getKeyAlpha();
        // The knob position comes from the widget's scaled and scaledY helpers; the key finger
        // touches 10 px above the bottom edge.
        int knobX = widget.scaled(210), knobY = widget.scaledY(140), keyX = widget.getWidth() / 2, keyY = Keyboard.Companion.getScreenHeight() - 10;
        // Finger 0 on a key, finger 1 on the knob; finger 0 lifts, finger 1 drags 120 px left.
        fingers(MotionEvent.ACTION_DOWN, 0, new int[]{0}, keyX, keyY);
        // Pointer index 1 is the knob finger.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, new int[]{0, 1}, keyX, keyY, knobX, knobY);
        // Once finger 0 lifts, the knob finger moves from index 1 to index 0 while keeping id 1,
        // so tracking by index would lose the knob.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, new int[]{0, 1}, keyX, keyY, knobX, knobY);
        fingers(MotionEvent.ACTION_MOVE, 0, new int[]{1}, knobX - 120, knobY);
        fingers(MotionEvent.ACTION_UP, 0, new int[]{1}, knobX - 120, knobY);
        // A 120 px drag left should lower the key alpha by 0.5, clamped at 0: from 0.8 it gives
        // 0.3, from 0.3 it gives 0.
        assertEquals(Math.max(before - 0.5f, 0f), Keyboard.Companion.getKeyAlpha(), 0.001f);
    }

    /** Main turns its window by 90°: in portrait and in reverse portrait it covers the screen exactly. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port")
    public void turnedWindowCoversPortraitScreen() throws Exception {
        startApp();
        for (int flipped = 0; flipped <= 1; flipped++) {
            Keyboard.Companion.setOrientationFlipped(flipped);
            // A new activity is built each round, so it reads the flag when created.
            main = Robolectric.buildActivity(Main.class).setup().get();
            settle(100);
            assertEquals(flipped == 1 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
            Rect bounds = new Rect();
            main.findViewById(R.id.KeyboardWindow).getHitRect(bounds);
            // The expected bounds are the qualifiers' 411 by 731 screen, with density at its
            // default.
            assertEquals(new Rect(0, 0, 411, 731), bounds);
        }
    }

    /** One event of the fingers with these ids at these x, y pairs; index is the changed finger's. */
    private void fingers(int action, int index, int[] ids, int... xy) throws InterruptedException {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            // xy holds x, y pairs in the same order as ids, so it needs twice as many values as
            // there are ids.
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The changed pointer's index is packed above the action; ACTION_POINTER_UP with index 1
        // becomes 6 | 256 = 262.
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                ids.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        settle(100);
    }

    /** The hub's keyboard opens Main. */
    private void openKeyboard() throws InterruptedException {
        Room room = startApp();
        // The hub's keyboard is found by its drawable in the view tree.
        find(room.getWindow().getDecorView(), R.drawable.roomkeyboard).performClick();
        main = follow(room, Main.class);
        widget = main.keyboardWidget;
        // The 500 ms settle lets the widget lay out before its width and buttons are used.
        settle(500);
    }

    /** What was played from any of the instrument's sample layers. */
    private static List<ShadowSoundPool.Playback> playbacks(ShadowSoundPool pool, Instruments.Instrument instrument) {
        List<ShadowSoundPool.Playback> played = new ArrayList<>();
        // A resource id of 0 is never valid, so empty layer slots are skipped.
        for (int res : instrument.layerResIds) if (res != 0) played.addAll(pool.getResourcePlaybacks(res));
        return played;
    }

    private static SoundPool pool() throws Exception {
        // The field is static, so it is read with a null receiver.
        Field f = SoundPlayer.class.getDeclaredField("pool");
        f.setAccessible(true);
        return (SoundPool) f.get(null);
    }

    private void tapKey(int x) throws InterruptedException {
        touch(x, Keyboard.Companion.getScreenHeight() - 10);
    }

    private void tap(BitmapItem item) throws InterruptedException {
        // Taps the centre of the item's bounds.
        touch(item.x + item.width / 2, item.y + item.height / 2);
    }

    private void touch(int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The key is held 300 ms between down and up.
        settle(300);
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

}
