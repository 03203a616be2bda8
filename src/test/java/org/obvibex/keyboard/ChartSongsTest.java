/*
 * One long scenario through the charts panel, run against the backend started by AppTest. An
 * account is made by a direct post, a recording file is copied into the external recordings
 * folder, and the app is started with the kept account values set. The test uploads the recording
 * with a picked cover, reopens the charts after pausing the hub, then likes, comments, removes the
 * comment, favourites and deletes the song, checking each step both on screen and by asking the
 * server. The AppTest helpers search only shown views. image finds an image view by its drawable
 * resource, get returns an HTTP status, and post builds a multipart form body by hand.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.obvibex.keyboardpro.R;

/** A logged-in user uploads a recording with a cover, rates, favours and comments on it, then deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ChartSongsTest extends AppTest {
    @Test
    public void uploadRateFavouriteCommentAndDelete() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Logged in (account 1, kept from an earlier start), five lessons done and coins enough.
        post("createaccount153326123", "n", "Tester", "id", "1", "npw", AccountManager2.hashPasswordForId(1, "secret1"));
        // streakDays is stored before the app starts, since the loading screen reads settings at
        // once.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        // This lies under the external storage directory that AppTest's setup points at.
        File recordings = new File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings");
        recordings.mkdirs();
        // The file is named Evening.sav, and the upload list shows it as "Evening".
        Files.copy(Paths.get("src/main/res/raw/lessonjingle.sav"), new File(recordings, "Evening.sav").toPath());
        Room room = startApp();
        Keyboard.Companion.setLastAdTime(1);
        Keyboard.Companion.setLastSongTitle("Tester");
        Keyboard.Companion.setAccountEmail("secret1");
        Keyboard.Companion.setLessonsFinished(5);
        // 500 coins cover the upload price of 150 checked below.
        Keyboard.Companion.setScore(500);
        Room2.Companion.getRadioView().performClick();
        settle(2000);
        View screen = room.getWindow().getDecorView();

        // Upload: choose the recording, give it a title and a cover from the gallery, send.
        click(screen, string(R.string.UploadASong));
        settle(300);
        // The recording is chosen by its name without the extension.
        for (View toggle : all(screen, ToggleButton.class))
            if (((ToggleButton) toggle).getText().toString().equals("Evening")) ((ToggleButton) toggle).setChecked(true);
        settle(300);
        // The title field starts out with the recording name, and is found by that text and
        // retitled.
        for (View title : all(screen, EditText.class))
            if (((EditText) title).getText().toString().equals("Evening")) ((EditText) title).setText("Evening Tune");
        // The change button starts an activity for a result. The result's URI is backed by a 64×64
        // red PNG registered with the shadow content resolver.
        Room2.Companion.getChartPanel().throttle.changeButton.performClick();
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/1");
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(room.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // The picked image is delivered as RESULT_OK, as a gallery would return it.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        settle(300);
        click(screen, "✔ OK");
        settle(300);
        // The send button's label includes the price of 150; 500 − 150 = 350 is checked after
        // sending.
        assertTrue(find(screen, "✉ " + string(R.string.SendFor) + " 150 ").isEnabled());
        click(screen, "✉ " + string(R.string.SendFor) + " 150 ");
        settle(2000);
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.contains(string(R.string.ChartUploaded)));
        assertEquals(350, Keyboard.Companion.getScore());
        // The cover is stored on the server under the song id 1, so its URL answers 200.
        assertEquals(200, get("chartcovers/1.jpg"));
        click(screen, string(R.string.OK));
        settle(1500);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("Tester", "Evening Tune")));

        // Charts closed (Back twice), the hub left and resumed: the account's data, fetched anew, brings the user's own row.
        room.onBackPressed();
        room.onBackPressed();
        settle(500);
        // Pausing and resuming the same hub activity makes it fetch the account's data again.
        new Instrumentation().callActivityOnPause(room);
        new Instrumentation().callActivityOnResume(room);
        settle(2000);
        Room2.Companion.getRadioView().performClick();
        settle(2000);
        assertTrue(texts(screen).toString(), texts(screen).contains(string(R.string.MySongs)));
        click(screen, string(R.string.Overview));
        settle(300);
        click(screen, string(R.string.Newcomer));
        settle(1500);

        // Picked in the list: a like is counted, a second one refused.
        click(screen, "Evening Tune");
        settle(1000);
        image(screen, R.drawable.thumbup).performClick();
        settle(1000);
        image(screen, R.drawable.thumbup).performClick();
        settle(1000);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("You already rated for this song!"));
        // The record returned by the list request is split on newlines; field 6 must read 1, so
        // the second tap added no like.
        assertEquals("1", post("chartlist153326123", "type", "song", "query", "1", "count", "1").split("\n")[6]);

        // Comments, opened from the picked song: an empty one can't be sent; one is sent, listed, and removed again.
        image(screen, R.drawable.chatbubbleblack).performClick();
        settle(1000);
        // Several Send buttons can be shown at once. all() walks children in order, so the last
        // match and the last EditText belong to the comments panel opened most recently.
        List<View> sends = new ArrayList<>();
        for (View b : all(screen, Button.class)) if (((Button) b).getText().toString().equals(string(R.string.Send))) sends.add(b);
        Button send = (Button) sends.get(sends.size() - 1);
        // Send stays disabled while the comment field is empty.
        assertFalse(send.isEnabled());
        List<View> fields = all(screen, EditText.class);
        ((EditText) fields.get(fields.size() - 1)).setText("Lovely tune");
        send.performClick();
        settle(1500);
        shown = texts(screen);
        // The listed row is matched by its ending, since the row may show more text before the
        // comment.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("Lovely tune")));
        image(screen, R.drawable.more).performClick();
        settle(200);
        click(screen, "remove comment");
        settle(200);
        click(screen, string(R.string.OK));
        settle(1000);
        // The comment is marked removed on the server.
        assertEquals("1", post("chartmessagereceive153326123", "chid", "1").split("\\n")[8]);

        // Favourite it and find it in Favorites.
        image(screen, R.drawable.herz).performClick();
        settle(1000);
        // The category selector is labelled with the current category and a ▾.
        click(screen, string(R.string.Newcomer) + " ▾");
        settle(300);
        click(screen, string(R.string.Favorites));
        settle(1500);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("Evening Tune"));

        // Delete it: the owner's row offers delete, which asks twice.
        click(screen, "Evening Tune");
        settle(1000);
        image(screen, R.drawable.trashcan).performClick();
        settle(200);
        click(screen, "Delete");
        settle(200);
        // Deleting takes two confirmations, Delete and then Confirm.
        click(screen, "Confirm");
        settle(1500);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("Song deleted!"));
        // After the delete the song's file answers 404 on the server.
        assertEquals(404, get("charts/1.sav"));
    }

    /** The shown image view made from the given drawable. */
    private static View image(View root, int drawable) {
        // Only shown image views are checked, and the first one made from the drawable is
        // returned.
        for (View view : all(root, android.widget.ImageView.class)) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
            if (d != null && shadowOf(d).getCreatedFromResId() == drawable) return view;
        }
        throw new AssertionError("no image " + drawable + " shown");
    }

    private int get(String path) throws Exception {
        // Only the status code is read; the response body is left unread.
        return ((HttpURLConnection) new URL(server.baseUrl() + "/keyboard/" + path).openConnection()).getResponseCode();
    }

    /** A multipart POST to the backend stand-in. */
    private String post(String endpoint, Object... fields) throws Exception {
        // fields alternate name and value; an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/keyboard/" + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // HttpURLConnection throws an IOException here for error statuses, so a failed request
        // fails the test instead of returning text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads string resources through the same lookup the app uses, so labels compare equal to what
     * is shown.
     */
    private static String string(int id) {
        return Keyboard.Companion.getStringResource(id);
    }





}
