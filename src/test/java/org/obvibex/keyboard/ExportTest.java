/*
 * Records three notes on the keyboard and exports the recording as an MP3 three ways from the
 * recording's Get MP3 menu: Download, Share, and Set as Ringtone. Each export writes the same file
 * in the Music folder; the test deletes it between exports so that waitFor sees a new file each
 * time. Taps go to the keyboard widget as paired down and up touch events, and menu rows are
 * clicked by their text. The MP3's frames are decoded to check its length, and the intents and the
 * MediaStore insert made by each export are checked.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;
import billing.Billing;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** A recording of three notes exported from its Get MP3 menu to the Music folder, shared and as ringtone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class ExportTest extends AppTest {
    /**
     * Set by the test once the keyboard screen opens; click and findText read its window.
     */
    private Main main;
    /**
     * The keyboard widget that receives every touch event.
     */
    private KeyboardWidget widget;

    /** Robolectric's own media provider takes no file paths (_data), which the app's MediaStore entry names. */
    @BeforeClass
    public static void plainMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void defaultMediaStore() {
        // Cleared after the class so later test classes get Robolectric's media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Test
    public void recordingDownloadedAsMp3AndSetAsRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writing to and reading from the Music folder needs these storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Room room = startApp();
        // The recording's MP3 row shows in the paid version: the store (its stand-in, set by this
        // test alone) answers the purchase as paid.
        Billing.answerPaid = true;
        // The payment call is answered as paid because answerPaid is true for this call only.
        Keyboard.Companion.startPayment(room);
        // Reset straight after, so no other test gets a paid answer.
        Billing.answerPaid = false;
        assertTrue(Keyboard.Companion.isAdsEnabled());
        // The roomkeyboard icon on the hub opens the keyboard screen.
        find(room.getWindow().getDecorView(), R.drawable.roomkeyboard).performClick();
        main = follow(room, Main.class);
        widget = main.keyboardWidget;
        settle(500);

        tap(widget.getRecordingButton());
        settle(3000); // the count-in
        // Three taps at a quarter, a half and three quarters of the widget's width give three
        // different notes.
        tapKey(widget.getWidth() / 4);
        tapKey(widget.getWidth() / 2);
        tapKey(widget.getWidth() * 3 / 4);
        tap(widget.getRecordingButton());
        // The recorder's length is compared below with the MP3's summed frame milliseconds, so it
        // is read in milliseconds.
        float length = widget.recorder[0].getLength();
        click("✔ " + Keyboard.Companion.getStringResource(R.string.Save));

        tap(widget.editButton);
        tap(widget.keyboardDisplay.displayEdit);
        click("Get MP3");
        click("Download");
        // The export is named after the selected recording, with ".mp3" added.
        File mp3 = new File(AppUtils.getMusicDirPath(), widget.keyboardDisplay.selectedName() + ".mp3");
        waitFor(mp3);
        // The MP3 is opened through the app's file provider, and no error popup follows.
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://org.obvibex.keyboardpro.provider/music/" + mp3.getName(), view.getData().toString());
        assertTrue(texts(main.getWindow().getDecorView()).stream().noneMatch(t -> t.startsWith("An error")));

        // Decodes frame headers one by one, adding up ms_per_frame for each, until readFrame
        // returns null at the end.
        Bitstream frames = new Bitstream(new FileInputStream(mp3));
        float ms = 0;
        int count = 0;
        for (Header h; (h = frames.readFrame()) != null; frames.closeFrame()) {
            ms += h.ms_per_frame();
            count++;
        }
        frames.close();
        // More than 10 frames shows that the file holds real audio and not just a header.
        assertTrue("frames read back: " + count, count > 10);
        // The song plus the export's 2 s tail.
        assertEquals(length + 2000, ms, 300);

        // Share hands the MP3 out through the file provider too, readable there with the file's bytes.
        mp3.delete();
        click("Get MP3");
        click("Share");
        waitFor(mp3);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.obvibex.keyboardpro.provider/music/" + mp3.getName(), stream.toString());
        // Reading the shared URI through the content resolver must give exactly the bytes on disk.
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), app.getContentResolver().openInputStream(stream).readAllBytes());
        assertTrue(texts(main.getWindow().getDecorView()).stream().noneMatch(t -> t.startsWith("Error sharing")));

        mp3.delete();
        click("Get MP3");
        click("Set as Ringtone");
        waitFor(mp3);
        settle(500);
        // The ringtone setting is read back from the system settings after the export.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        // The newest insert statement is the MediaStore entry made for this ringtone.
        ShadowContentResolver.InsertStatement entry = media.getInsertStatements().get(media.getInsertStatements().size() - 1);
        // A row's URI is its table URI followed by "/" and its id, so the ringtone must point at a
        // row in that table.
        assertTrue("ringtone " + ringtone + " is the entry made in " + entry.getUri(), ringtone.toString().startsWith(entry.getUri() + "/"));
        assertEquals(mp3.getAbsolutePath(), entry.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
    }

    private void waitFor(File file) throws InterruptedException {
        // Waits at most 300 × 100 ms = 30 s while the file is missing or a ".temp2l" file with the
        // same name still exists.
        for (int i = 0; i < 300 && (!file.exists() || new File(file.getPath() + ".temp2l").exists()); i++) settle(100);
        settle(300);
        // An empty file fails the test even when waiting succeeded.
        assertTrue(file + " written", file.length() > 0);
    }

    /** Clicks the view showing the text, or the nearest parent that listens for clicks. */
    private void click(String text) throws InterruptedException {
        View v = findText(main.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle(300);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so when two views show the same text, the
            // one added later (drawn on top) is found.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tapKey(int x) throws InterruptedException {
        // Touches 10 px above the bottom of the screen, where the keys are.
        touch(x, Keyboard.Companion.getScreenHeight() - 10);
    }

    private void tap(BitmapItem item) throws InterruptedException {
        // Touches the centre of the item's box.
        touch(item.x + item.width / 2, item.y + item.height / 2);
    }

    private void touch(int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t; the up event comes 300 ms later, so the widget sees a
        // held tap rather than two separate touches.
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(300);
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

}
