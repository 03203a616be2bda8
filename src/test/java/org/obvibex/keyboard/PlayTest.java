package org.obvibex.keyboard;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.SoundPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

/** Issue 5: the hub's keyboard opens Main, whose keys, instrument selector and backing track sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class PlayTest extends AppTest {
    private Main main;
    private KeyboardWidget widget;

    @Test
    public void keysInstrumentAndBackingTrackSound() throws Exception {
        Room room = startApp();
        View keyboard = find(room.getWindow().getDecorView(), R.drawable.roomkeyboard);
        keyboard.performClick();
        main = follow(room, Main.class);
        widget = main.keyboardWidget;
        settle(500);
        ShadowSoundPool pool = shadowOf(pool());

        pool.clearPlayed();
        Instruments.Instrument piano = Instruments.instruments.get(Keyboard.Companion.getSelectedInstrumentIndex());
        tapKey(widget.getWidth() / 3);
        tapKey(widget.getWidth() * 2 / 3);
        List<ShadowSoundPool.Playback> played = playbacks(pool, piano);
        assertTrue("two notes played, got " + played, played.size() >= 2);
        assertNotEquals("each note at its own rate", played.get(0).rate, played.get(1).rate, 0.001f);

        tap(widget.instrumentButton);
        tap(widget.keyboardDisplay.displayRight);
        Instruments.Instrument next = Instruments.instruments.get(Keyboard.Companion.getSelectedInstrumentIndex());
        assertNotEquals(piano, next);
        tapKey(widget.getWidth() / 2);
        assertTrue("new instrument played", !playbacks(pool, next).isEmpty());

        pool.clearPlayed();
        tap(widget.startButton);
        settle(1500);
        List<Integer> drums = new ArrayList<>();
        for (int i = Instruments.lastMelodicIndex + 1; i < Instruments.instruments.size(); i++) {
            if (!playbacks(pool, Instruments.instruments.get(i)).isEmpty()) drums.add(i);
        }
        assertTrue("drums played", !drums.isEmpty());
    }

    /** What was played from any of the instrument's sample layers. */
    private static List<ShadowSoundPool.Playback> playbacks(ShadowSoundPool pool, Instruments.Instrument instrument) {
        List<ShadowSoundPool.Playback> played = new ArrayList<>();
        for (int res : instrument.layerResIds) if (res != 0) played.addAll(pool.getResourcePlaybacks(res));
        return played;
    }

    private static SoundPool pool() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("pool");
        f.setAccessible(true);
        return (SoundPool) f.get(null);
    }

    private void tapKey(int x) throws InterruptedException {
        touch(x, Keyboard.Companion.getScreenHeight() - 10);
    }

    private void tap(BitmapItem item) throws InterruptedException {
        touch(item.x + item.width / 2, item.y + item.height / 2);
    }

    private void touch(int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(300);
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

}
