/*
 * Drives the charts screen end to end against a local backend server: each test first creates
 * accounts and uploads songs through multipart posts, then marks the user as returning, starts the
 * app and opens the charts from the hub. The tests cover the Newcomer list and its search,
 * playback, statistics and comment panels; the messages shown for newer and unreadable recordings;
 * and the order of favourites. They share static state in ChartsPanel, namely its players and
 * FavoriteStore, so a test that touches favourites clears them before and after.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.SoundPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.obvibex.keyboardpro.R;

/** The charts opened from the hub, with songs that two accounts uploaded to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends AppTest {
    @Test
    public void newcomerListSearchPlayAndStatistics() throws Exception {
        upload(1, "Anna Keys", "Moonlight Walk", Files.readAllBytes(Paths.get("src/main/res/raw/lessonjingle.sav")));
        upload(2, "Ben Notes", "River Song", Files.readAllBytes(Paths.get("src/main/res/raw/lessontwinkleshort.sav")));
        // A returning user: the privacy notice was accepted on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        Room room = startApp();
        // The radio view on the hub opens the charts; the settle gives their three sections time
        // to load before the headings are read.
        Room2.Companion.getRadioView().performClick();
        settle(2000);
        View screen = room.getWindow().getDecorView();
        List<String> shown = texts(screen);
        // Each heading is checked as its own text, which holds only the fixed part of the heading.
        assertTrue(shown.toString(), shown.containsAll(List.of("Latest uploads of ", "Classics of ", "Charts of the week of ")));
        // The category menu opens the whole Newcomer list.
        click(screen, "Overview");
        settle(300);
        click(screen, "Newcomers");
        settle(1500);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("Anna Keys", "Moonlight Walk", "Ben Notes", "River Song")));
        // The newest first.
        assertTrue(shown.toString(), shown.indexOf("River Song") < shown.indexOf("Moonlight Walk"));

        // The search field is the first EditText on the screen.
        EditText search = (EditText) first(screen, EditText.class);
        search.setText("River");
        // Setting the text alone does not search; the Enter key event does.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(1500);
        shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("River Song"));
        assertFalse(shown.toString(), shown.contains("Moonlight Walk"));

        // A baseline taken before the click, so the assertion below sees only notes sounded by
        // this song.
        long sounded = SoundPlayer.playCount;
        click(screen, "River Song");
        settle(2000);
        assertTrue("no notes sounded", SoundPlayer.playCount > sounded);
        // The song (seven seconds) plays to its end, which reports the play.
        for (int t = 0; t < 20 && (ChartsPanel.players[0].playing.get() || ChartsPanel.players[1].playing.get()); t++) settle(500);
        // One more pause after playback stops, so the play reported at the song's end is counted
        // before the statistics are read.
        settle(500);

        // The statistics button has no text, so it is found by the drawable resource it was
        // created from; every button with that drawable is clicked.
        for (View button : all(screen, ImageButton.class))
            if (shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId() == R.drawable.statistics) button.performClick();
        settle(1000);
        shown = texts(screen);
        // Two artists, two songs, the one play.
        assertEquals(shown.toString(), "2", shown.get(shown.indexOf("Artists:") + 1));
        // Each value is the text that follows its label in the screen's text order.
        assertEquals(shown.toString(), "2", shown.get(shown.indexOf("Songs:") + 1));
        assertEquals(shown.toString(), "1", shown.get(shown.indexOf("Played:") + 1));

        // A song's comments, then another's: only the new panel stays, and Back closes it.
        search.setText("");
        // Enter with an empty field brings back the whole list, so both songs can be clicked
        // again.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(1500);
        for (String song : List.of("Moonlight Walk", "River Song")) {
            click(screen, song);
            settle(1000);
            // The chat bubble icon opens the comments panel of the song picked just before.
            find(screen, R.drawable.chatbubbleblack).performClick();
            settle(3000);
        }
        // Moonlight Walk shows once, as its list row, so its panel was closed; River Song shows
        // twice, as its row and as the title of its open panel.
        assertEquals(texts(screen).toString(), 1, Collections.frequency(texts(screen), "Moonlight Walk"));
        assertEquals(texts(screen).toString(), 2, Collections.frequency(texts(screen), "River Song"));
        room.onBackPressed();
        settle(3000);
        // After Back only River Song's list row is left.
        assertEquals(texts(screen).toString(), 1, Collections.frequency(texts(screen), "River Song"));
    }

    @Test
    public void newerAndCorruptedSongsSaySo() throws Exception {
        // The second line, 11.3, is the version the expected message asks the user to update to.
        upload(1, "Anna Keys", "Future Tune", "34\n11.3\n".getBytes(StandardCharsets.UTF_8));
        // A file holding only "x" cannot be read as a recording, and the test expects the
        // corrupted message for it.
        upload(2, "Ben Notes", "Broken Tune", "x\n".getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        Room room = startApp();
        View screen = openNewcomers(room);
        click(screen, "Future Tune");
        settle(1500);
        assertTrue(texts(screen).toString(), texts(screen).contains(
                "The recording was made with a newer version of Music Keyboard. Please update to version 11.3"));
        click(screen, "Update now!");
        // Update now! opens the store page for the app's package; the started intent is read
        // without waiting for it to run.
        assertEquals("market://details?id=org.obvibex.keyboardpro", shadowOf(room).getNextStartedActivity().getDataString());
        click(screen, "Broken Tune");
        settle(1500);
        assertTrue(texts(screen).toString(), texts(screen).contains("The recording is corrupted."));
    }

    @Test
    public void theFirstFavouriteStaysFirstOnMoveUp() throws Exception {
        upload(1, "Anna Keys", "Moonlight Walk", Files.readAllBytes(Paths.get("src/main/res/raw/lessonjingle.sav")));
        upload(2, "Ben Notes", "River Song", Files.readAllBytes(Paths.get("src/main/res/raw/lessontwinkleshort.sav")));
        // A third account; its password is hashed with hashPasswordForId, as for the accounts in
        // ChatTest.
        post("createaccount153326123", "n", "Cara", "id", "3", "npw", AccountManager2.hashPasswordForId(3, "secret3"));
        // A fresh process keeps no favourites.
        ChartsPanel.FavoriteStore.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        Room room = startApp();
        // These values match the account created above: 3 is its id, "Cara" its name, and
        // "secret3" the text hashed for its npw.
        Keyboard.Companion.setLastAdTime(3);
        Keyboard.Companion.setLastSongTitle("Cara");
        Keyboard.Companion.setAccountEmail("secret3");
        // What would end the app on a device: an exception no thread catches.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected here instead of going to the previous
        // handler, and the assertion below requires none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            View screen = openNewcomers(room);
            // Both songs favoured from their hearts in the list.
            for (View heart : all(screen, ImageView.class))
                if (((ImageView) heart).getDrawable() != null
                        && shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId() == R.drawable.herz) {
                    heart.performClick();
                    settle(1000);
                }
            // Each heart click adds one song, so both songs are now favourites.
            assertEquals(2, ChartsPanel.FavoriteStore.ids.size());
            // Once a category is picked, the menu's label shows that category followed by an
            // arrow, where it showed "Overview" before.
            click(screen, "Newcomers ▾");
            settle(300);
            click(screen, "Favorites");
            settle(1500);
            // The last favoured comes first.
            List<String> shown = texts(screen);
            // The hearts are clicked in list order, newest first: River Song, then Moonlight Walk.
            // Moonlight Walk is favoured last, so it heads the Favorites list.
            assertTrue(shown.toString(), shown.indexOf("Moonlight Walk") < shown.indexOf("River Song"));
            click(screen, "Moonlight Walk");
            settle(1000);
            // Moves the song that is already first up one place.
            click(screen, " ⬆ ");
            settle(1000);
            assertEquals(List.of(), crashes);
            shown = texts(screen);
            // The first song is still first after the move.
            assertTrue(shown.toString(), shown.indexOf("Moonlight Walk") < shown.indexOf("River Song"));
            // The picked song plays to its end.
            for (int t = 0; t < 20 && (ChartsPanel.players[0].playing.get() || ChartsPanel.players[1].playing.get()); t++) settle(500);
        } finally {
            // Restored in finally, so a failed assertion does not leave the collecting handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
            // FavoriteStore is static and outlives this test, so it is cleared for any test that
            // runs after it.
            ChartsPanel.FavoriteStore.clear();
        }
    }

    /** Opens the charts from the hub and their whole Newcomer list; returns the hub's screen. */
    private static View openNewcomers(Room room) throws InterruptedException {
        Room2.Companion.getRadioView().performClick();
        settle(2000);
        View screen = room.getWindow().getDecorView();
        // Before a category is picked, the category menu is labelled "Overview".
        click(screen, "Overview");
        settle(300);
        click(screen, "Newcomers");
        settle(1500);
        return screen;
    }

    /** Creates account id with the given name and uploads the given song file as its chart song. */
    private void upload(int id, String name, String title, byte[] file) throws Exception {
        // These accounts take the plain text "pw" + id as npw, and the upload below sends the same
        // text.
        post("createaccount153326123", "n", name, "id", "" + id, "npw", "pw" + id);
        // The fingerprint field repeats the title.
        post("chartsupload1928443", "cid", "" + id, "npw", "pw" + id, "songname", title, "complete", "yes",
                "fingerprint", title, "lang", "us", "userfile", file);
    }

    /** A multipart POST to the backend stand-in; byte[] values go as file parts. */
    private String post(String endpoint, Object... fields) throws Exception {
        // The endpoint name becomes the path /keyboard/<endpoint>.php on the server's base
        // address.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/keyboard/" + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields come as name/value pairs, so the array is read two at a time and must have an
        // even length.
        for (int i = 0; i < fields.length; i += 2) {
            // byte[] values become file parts named "f"; any other value is sent as its toString()
            // in UTF-8.
            boolean file = fields[i + 1] instanceof byte[];
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
                    + (file ? "; filename=\"f\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) fields[i + 1] : fields[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends the multipart body.
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        // The body is built in memory first and written in one go; closing the stream completes
        // the request.
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // Reading the response makes the request run. HttpURLConnection throws an IOException here
        // when the server answers with an error status.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }





}
