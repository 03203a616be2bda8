package org.obvibex.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.util.List;
import java.util.ArrayList;
import android.widget.TextView;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.view.View;

import backend.BackendServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the app's tests share: the backend stand-in the app is pointed at, and a clock that moves
 * on only as a test lets it (the hub's looping animations would otherwise never let it settle).
 */
public abstract class AppTest {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        ShadowChoreographer.setPaused(true);
        // As on a device, the public folders (Music) lie inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The update service answers the screens' binding with its own binder, as on a device.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class).create().get().onBind(null));
        server = BackendServer.start(0);
        System.setProperty("keyboard.server", server.baseUrl());
    }

    @After
    public void stopServer() throws InterruptedException {
        // A screen left in front keeps the ping thread running: it ends with the test that bound the service.
        Keyboard.Companion.setAppVisible(false);
        Thread ping = Chat.helper.getWorkerThread();
        if (ping != null) {
            ping.interrupt();
            ping.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("keyboard.server");
        server.stop();
    }

    /**
     * What a fresh process starts with: no account signed in, nothing consented, no tutorial step, chat partner, likes collected,
     * unlocked instrument, ignored user or subscription in memory, no screen shown, no ping, no backing track playing, echo off at normal
     * strength, no metronome, no reverse portrait.
     */
    protected static void newProcess() {
        Keyboard.Companion.setLastAdTime(0);
        Keyboard.Companion.setLastSongTitle("");
        Keyboard.Companion.setAccountEmail("");
        Chat.helper.setChatId(0);
        Chat.helper.getIgnoredUsers().clear();
        ChartsPanel.subscriptionIds.clear();
        ChartsPanel.pageIndex = 0;
        java.util.Arrays.fill(Keyboard.Companion.getKeyLabels(), "");
        for (Instruments.Instrument instrument : Instruments.instruments) instrument.hasCode = !instrument.code.equals("");
        Keyboard.Companion.setEchoLevel(-1);
        Keyboard.Companion.setSustainLevel(50);
        Keyboard.Companion.setMaxCount(0);
        Keyboard.Companion.setOrientationFlipped(0);
        Keyboard.Companion.setStreakDays(0);
        Room2.Companion.setTutorialStep(0);
        Keyboard.Companion.setAdsEnabled(false);
        Keyboard.Companion.setAppVisible(false);
        UpdateService.Companion.setLastPing(Long.MIN_VALUE / 2);
        if (BackingTrack.isPlaying()) BackingTrack.stop(true);
        Keyboard.Companion.setBackingRunning(false);
    }

    /** Lets posted work, background threads and animations run for the given time. */
    protected static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The image view showing the given drawable under view, or null. */
    protected static View find(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown view with the given text, or the nearest clickable view around it. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError(text + " is not shown in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
    protected static View first(View root, Class<?> type) {
        return all(root, type).get(0);
    }
    /** The shown views of the given type under root. */
    protected static List<View> all(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
    /** The texts of the shown views under root. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** Starts the activity the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Starts the app from its launcher and returns the hub it opens. */
    protected static Room startApp() throws InterruptedException {
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        settle(600);
        Room room = follow(loading, Room.class);
        settle(500);
        return room;
    }
}
