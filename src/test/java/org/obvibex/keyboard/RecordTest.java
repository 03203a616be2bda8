/*
 * Drives the keyboard screen under Robolectric with synthetic touches to record a song, save it,
 * play it back, rename and delete it, and also checks a recording that fails to load and the
 * metronome's accent pattern. Each test first calls openKeyboard, which starts the app, opens the
 * keyboard from its image and keeps the Main activity and its widget in fields that every tap
 * helper relies on. Sounds are checked through the shadow of SoundPlayer's static pool, read by
 * reflection into "resource@rate" strings in play order. Saved recordings are checked as files in
 * the external Recordings folder.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.util.SoundPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/** A song recorded on the keyboard is saved, played back, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class RecordTest extends AppTest {
    /**
     * Set by openKeyboard; touch, tap, tapKey, click and decor all read these, so openKeyboard
     * must run first in each test.
     */
    private Main main;
    private KeyboardWidget widget;

    @Test
    public void recordSavePlayRenameDelete() throws Exception {
        // Saved recordings are expected as "<name>.sav" files in this folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        openKeyboard();
        ShadowSoundPool pool = shadowOf(pool());

        // Emptied so the count-in check sees only sounds started by the record tap.
        pool.clearPlayed();
        tap(widget.getRecordingButton());
        settle(2500);
        assertTrue("count-in played", pool.wasResourcePlayed(R.raw.four));
        // The widget's recorder at index 0 is the one the record button drives.
        assertTrue("recording after the count-in", widget.recorder[0].isRecording());
        pool.clearPlayed();
        // Three taps from left to right at a third, a half and two thirds of the width; the file
        // check below expects their pitches to rise in that order.
        int[] xs = {widget.getWidth() / 3, widget.getWidth() / 2, widget.getWidth() * 2 / 3};
        // Each key's note is the first sound its tap starts.
        List<String> played = new ArrayList<>();
        for (int x : xs) {
            // The size before the tap is the index of the first sound the tap starts, so sounds
            // played after it are ignored.
            int before = sounds(pool).size();
            tapKey(x);
            played.add(sounds(pool).get(before));
        }

        tap(widget.getRecordingButton());
        // find returns the last EditText in the tree, which here is the save popup's name field.
        EditText name = find(decor(), EditText.class, null);
        assertEquals("R1", name.getText().toString());
        click("✔ " + main.getString(R.string.Save));
        settle(300);
        File saved = new File(dir, "R1.sav");
        assertTrue(saved + " saved", saved.exists());
        // A separate Recorder loads the saved file, so the check reads what was written to disk
        // and not the widget's memory.
        Recorder file = new Recorder(main, Keyboard.Companion.getSoundThread(), 0);
        assertTrue(file.loadFromFile(main, saved.getPath(), -1));
        List<Float> pitches = new ArrayList<>();
        for (Recorder.Event e : file.events) if (e.action == SoundThread.JobType.PLAY) pitches.add(e.pitchBend);
        assertEquals("three notes in the file, got " + pitches, 3, pitches.size());
        assertTrue(pitches.get(0) < pitches.get(1) && pitches.get(1) < pitches.get(2));

        // The recordings list of the display plays the chosen one back.
        tap(widget.playButton);
        assertEquals("R1", widget.keyboardDisplay.selectedName());
        pool.clearPlayed();
        tap(widget.keyboardDisplay.displayOK);
        settle(2000);
        List<String> back = sounds(pool);
        int next = 0;
        // A subsequence check: each expected note must appear in order, and other sounds in
        // between are allowed. With played [a,b,c] and back [x,a,b,y,c], next ends at 3.
        for (String sound : back) if (next < played.size() && sound.equals(played.get(next))) next++;
        assertEquals("the notes " + played + " in order in " + back, played.size(), next);

        // Edit: rename it, then delete it.
        tap(widget.editButton);
        tap(widget.keyboardDisplay.displayEdit);
        name = find(decor(), EditText.class, null);
        assertEquals("R1", name.getText().toString());
        name.setText("First song");
        click(main.getString(R.string.Save));
        // The rename moves the file, so the old name must be gone.
        assertFalse(saved.exists());
        assertTrue(new File(dir, "First song.sav").exists());
        assertEquals("[First song]", Keyboard.Companion.listRecordings(main).toString());

        // An empty name writes no file and keeps the recording.
        tap(widget.editButton);
        tap(widget.editButton);
        tap(widget.keyboardDisplay.displayEdit);
        // An empty name must leave both the file and the list unchanged.
        find(decor(), EditText.class, null).setText("");
        click(main.getString(R.string.Save));
        assertEquals("[First song]", Keyboard.Companion.listRecordings(main).toString());

        tap(widget.keyboardDisplay.displayEdit);
        click(main.getString(R.string.Delete));
        click(main.getString(R.string.OK));
        assertFalse(new File(dir, "First song.sav").exists());
        assertTrue(Keyboard.Companion.listRecordings(main).isEmpty());
    }

    /** A new name with a slash keeps the recording, under the name without it. */
    @Test
    public void renameWithSlashKeepsTheRecording() throws Exception {
        openKeyboard();
        tap(widget.getRecordingButton());
        settle(2500);
        tapKey(widget.getWidth() / 2);
        tap(widget.getRecordingButton());
        String recorded = find(decor(), EditText.class, null).getText().toString();
        click("✔ " + main.getString(R.string.Save));
        assertEquals("[" + recorded + "]", Keyboard.Companion.listRecordings(main).toString());

        tap(widget.playButton);
        tap(widget.editButton);
        tap(widget.keyboardDisplay.displayEdit);
        find(decor(), EditText.class, null).setText("AC/DC");
        click(main.getString(R.string.Save));
        assertEquals("[ACDC]", Keyboard.Companion.listRecordings(main).toString());
    }

    /** A recording that doesn't load, as one saved by a newer version, opens no edit popup whose Save would empty it. */
    @Test
    public void recordingThatDoesNotLoadStaysAsItIs() throws Exception {
        File newer = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings/Newer.sav");
        // A file that loadFromFile cannot read; the test needs only that the load fails.
        byte[] content = "34\n11.3\n".getBytes(StandardCharsets.UTF_8);
        openKeyboard();
        newer.getParentFile().mkdirs();
        Files.write(newer.toPath(), content);
        tap(widget.editButton);
        assertEquals("Newer", widget.keyboardDisplay.selectedName());
        tap(widget.keyboardDisplay.displayEdit);
        // find returns null when no EditText exists, so null means no edit popup opened.
        assertNull("no edit popup", find(decor(), EditText.class, null));
        // The unreadable file's bytes must be left exactly as they were written.
        assertArrayEquals(content, Files.readAllBytes(newer.toPath()));
    }

    /** With the metronome at 4 beats per bar, a recording clicks once a beat, every fourth click the accented metronom1. */
    @Test
    public void metronomeAccentsEveryFourthBeat() throws Exception {
        // Four beats per bar, so clicks 1, 5 and 9 should be accented.
        Keyboard.Companion.setMaxCount(4);
        openKeyboard();
        ShadowSoundPool pool = shadowOf(pool());
        pool.clearPlayed();
        tap(widget.getRecordingButton());
        settle(2000); // the count-in
        // The recording: the app clock goes from beat to beat at once and stays on each for 300 ms,
        // so the metronome, sleeping a beat after its click, wakes on a later beat.
        long start = widget.recorder[0].startTime;
        for (int beat = 1; beat <= 12; beat++) {
            // Moves the clock by the difference, so it lands exactly on start + beat * 500
            // whatever time has passed; beat 3 sets it to start + 1500. idle then runs the main
            // looper tasks that are due, and the sleep gives the metronome's own thread real time
            // to run.
            ShadowSystemClock.advanceBy(Duration.ofMillis(start + beat * 500L - SystemClock.uptimeMillis()));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        long recorded = SystemClock.uptimeMillis() - start;
        tap(widget.getRecordingButton());
        settle(600);
        List<Integer> clicks = new ArrayList<>();
        for (String sound : sounds(pool)) {
            // Each sound string is "resource@rate", so the part before the @ is the resource id.
            int res = Integer.parseInt(sound.split("@")[0]);
            if (res == R.raw.metronom1 || res == R.raw.metronom2) clicks.add(res);
        }
        assertTrue("clicks while recording: " + clicks, clicks.size() >= 5);
        // At most one click per 500 ms beat, plus one; a recording of 6000 ms allows up to 13
        // clicks.
        assertTrue(clicks.size() + " clicks in " + recorded + " ms", clicks.size() <= recorded / 500 + 1);
        // Position i counted from 0 is accented when i % 4 == 0, so clicks 1, 5 and 9 must be
        // metronom1 and the rest metronom2.
        for (int i = 0; i < clicks.size(); i++) assertEquals("beat " + (i + 1), i % 4 == 0 ? R.raw.metronom1 : R.raw.metronom2, (int) clicks.get(i));
    }

    private void openKeyboard() throws Exception {
        // Storage permissions are granted so the app can write to and list the external Recordings
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Room room = startApp();
        View keyboard = findImage(room.getWindow().getDecorView(), R.drawable.roomkeyboard);
        keyboard.performClick();
        main = follow(room, Main.class);
        widget = main.keyboardWidget;
        settle(500);
    }

    /** The sounds played, as sample resource and rate, in the order played. */
    @SuppressWarnings("unchecked")
    private static List<String> sounds(ShadowSoundPool pool) throws Exception {
        // playedSounds and idToRes are private in ShadowSoundPool, so they are read by reflection;
        // idToRes maps each pool sound id back to its resource.
        Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        Field res = ShadowSoundPool.class.getDeclaredField("idToRes");
        played.setAccessible(true);
        res.setAccessible(true);
        List<String> sounds = new ArrayList<>();
        // The loop runs over a copy of the played list, so plays added during the loop don't
        // disturb it.
        for (ShadowSoundPool.Playback p : new ArrayList<>((List<ShadowSoundPool.Playback>) played.get(pool))) {
            sounds.add(((SparseIntArray) res.get(pool)).get(p.soundId) + "@" + p.rate);
        }
        return sounds;
    }

    private static SoundPool pool() throws Exception {
        // pool is a static field, so get(null) reads it without an instance.
        Field f = SoundPlayer.class.getDeclaredField("pool");
        f.setAccessible(true);
        return (SoundPool) f.get(null);
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private void click(String label) throws InterruptedException {
        Button button = find(decor(), Button.class, label);
        assertNotNull("button " + label, button);
        button.performClick();
        settle(200);
    }

    private void tapKey(int x) throws InterruptedException {
        // Keys are hit 10 px above the bottom of the screen height; the same row is used for every
        // key.
        touch(x, Keyboard.Companion.getScreenHeight() - 10);
    }

    private void tap(BitmapItem item) throws InterruptedException {
        // Touches the middle of the item's bounds.
        touch(item.x + item.width / 2, item.y + item.height / 2);
    }

    private void touch(int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // The up event comes 300 ms after the down in event time, with settles between, so the
        // widget sees a complete tap.
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(100);
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** The last view of the type in the tree (with the text, if given). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        T found = null;
        // When text is given, a matching view is cast to TextView, so the type should be a
        // TextView subclass.
        if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) {
            found = type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T inner = find(((ViewGroup) view).getChildAt(i), type, text);
                // Later matches overwrite earlier ones, so the result is the last match in
                // depth-first order, or null when nothing matches.
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private static View findImage(View view, int drawable) {
        // Matches on the resource id the drawable was created from and returns the first match in
        // depth-first order.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findImage(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }
}
