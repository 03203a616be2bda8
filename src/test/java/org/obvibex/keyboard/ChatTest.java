package org.obvibex.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

import app.util.AppUtils;
import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.obvibex.keyboardpro.R;

/**
 * Two accounts on the backend stand-in chat in a room, write their profile, see another's, subscribe,
 * become friends and ignore; the ignore and the subscription stay after a restart; a moderator bans.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
    @Test
    public void twoAccountsChatBefriendAndIgnore() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        settings.edit().putInt("streakDays", 1).commit();
        account(1, "Anna Keys");
        account(2, "Ben Notes");
        // Ben uploaded a song from another country than Anna's (us).
        post("chartsupload1928443", "cid", "2", "npw", AccountManager2.hashPasswordForId(2, "secret2"), "songname", "Rhine Blues", "complete", "yes",
                "lang", "de", "userfile", Files.readAllBytes(Paths.get("src/main/res/raw/lessonjingle.sav")));

        // Ben: an empty line is not sent, a typed one is.
        Chat chat = open(2, "Ben Notes");
        send(chat, "   ");
        chat.findViewById(R.id.ChatRefresh).performClick();
        settle(800);
        assertTrue(lines(chat).toString(), lines(chat).isEmpty());
        send(chat, "Hi, I am Ben");
        assertTrue(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));

        // Ben writes his about-me text and picks a picture in his own profile, and saves them.
        View screen = chat.getWindow().getDecorView();
        chat.findViewById(R.id.ChatProfile).performClick();
        settle(1000);
        ((EditText) first(Chat.helper.getPopup().messageLayout, EditText.class)).setText("I play the blues.");
        find(screen, R.drawable.editbutton).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/2");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(chat.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        settle(300);
        click(screen, "✔ OK");
        click(screen, "Save");
        settle(1000);
        assertTrue(texts(screen).toString(), texts(screen).contains("Profile successfully updated!"));
        chat.finish();
        // His hub, left on his next day, sends his profile quietly: the days played go up, the text stays.
        int days = Keyboard.Companion.getSessionEnd();
        settings.edit().putInt("today", 0).commit();
        new Instrumentation().callActivityOnPause(startApp());
        settle(500);
        String[] profile = new String(new URL(server.baseUrl() + "/keyboard/profiledownload153326123.php?cid=2").openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        assertTrue(Keyboard.Companion.getSessionEnd() > days);
        assertEquals(List.of("" + Keyboard.Companion.getSessionEnd(), "I play the blues."), List.of(profile[1], profile[8]));

        // Anna reads his line, opens his profile from his name: his text and picture; she subscribes and asks for his friendship.
        chat = open(1, "Anna Keys");
        assertTrue(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));
        screen = chat.getWindow().getDecorView();
        click(screen, lines(chat).get(0));
        settle(1000);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("I play the blues.", "Rhine Blues")));
        assertFalse(texts(screen).toString(), texts(screen).contains("Ban"));
        assertTrue(picture(Chat.helper.getPopup().messageLayout));
        click(screen, "Subscribe");
        click(screen, "Yes");
        settle(1000);
        click(screen, "Add friend");
        settle(800);
        click(screen, "✉ Send request");
        settle(800);
        assertTrue(texts(screen).toString(), texts(screen).contains("Friend request sent!"));
        click(screen, "OK");
        click(screen, "OK");
        settle(300);

        // Anna ignores Ben: his lines are gone; her own stay.
        send(chat, "Hello Ben");
        click(screen, lines(chat).get(0));
        settle(1000);
        click(screen, "Ignore");
        click(screen, "Yes");
        settle(1500);
        assertFalse(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));
        assertTrue(lines(chat).toString(), lines(chat).contains("Hello Ben"));
        chat.finish();

        // Anna starts the app again: Ben stays ignored, and subscribed to.
        newProcess();
        chat = open(1, "Anna Keys");
        screen = chat.getWindow().getDecorView();
        assertFalse(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));
        click(screen, "Ben Notes (?)");
        settle(1000);
        assertTrue(texts(screen).toString(), texts(screen).contains("Unsub."));
        chat.finish();
        // Ben is on his own device, which keeps none of Anna's lists.
        newProcess();
        settings.edit().remove("ignoredUsers").remove("subscriptionIds").commit();

        // Ben sees the request among his conversations and answers it: they are friends.
        chat = open(2, "Ben Notes");
        screen = chat.getWindow().getDecorView();
        click(screen, "Anna Keys (?)");
        settle(1000);
        click(screen, "Add friend");
        settle(800);
        click(screen, "✉ Send request");
        settle(800);
        click(screen, "OK");
        click(screen, "OK");
        chat.findViewById(R.id.ChatFriends).performClick();
        settle(800);
        assertTrue(texts(screen).toString(), texts(screen).contains("Anna Keys"));
        assertFalse(texts(screen).toString(), texts(screen).contains("Anna Keys (?)"));

        // Anna's picture, the newest line of their private chat, shows when Ben opens it.
        post("chatsend153326123", "cid", "1", "npw", AccountManager2.hashPasswordForId(1, "secret1"), "room", Chat.PRIVATE, "cid2", "2",
                "kind", "image", "userfile", new byte[] {1, 2, 3});
        click(screen, "Anna Keys");
        settle(1000);
        assertEquals(1, all(chat.findViewById(R.id.ChatContent), ImageView.class).size());
    }

    @Test
    public void aModeratorNamedAtTheStandInsStartBans() throws Exception {
        server.stop();
        server = BackendServer.start(0, "Anna Keys");
        System.setProperty("keyboard.server", server.baseUrl());
        account(1, "Anna Keys");
        account(2, "Ben Notes");
        Chat chat = open(2, "Ben Notes");
        send(chat, "Buy cheap gold!");
        chat.finish();

        // Anna, a moderator, bans Ben from his profile.
        chat = open(1, "Anna Keys");
        View screen = chat.getWindow().getDecorView();
        click(screen, lines(chat).get(0));
        settle(1000);
        click(screen, "Ban");
        click(screen, "OK");
        // The reason, the field after the chat's own.
        ((EditText) all(screen, EditText.class).get(1)).setText("He sells gold.");
        click(screen, "Ban");
        settle(1000);
        chat.finish();

        // Ben can no longer write.
        chat = open(2, "Ben Notes");
        send(chat, "More gold!");
        screen = chat.getWindow().getDecorView();
        assertTrue(texts(screen).toString(), texts(screen).contains("You are banned."));
    }

    @Test
    public void aPictureShownAgainWhileItDownloadsLeavesTheDownloadAlone() throws Exception {
        account(1, "Anna Keys");
        account(2, "Ben Notes");
        post("chatsend153326123", "cid", "2", "npw", AccountManager2.hashPasswordForId(2, "secret2"), "room", Chat.WORLD,
                "kind", "image", "userfile", new byte[] {1, 2, 3});
        // An earlier showing of Ben's picture is still downloading it: one byte is in so far.
        String url = "https://musickeys.example/keyboard/privatefiles/1.jpg";
        File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1.jpg");
        Files.write(download.toPath(), new byte[] {1});
        AppUtils.downloadingUrls.add(url);
        try {
            Chat chat = open(1, "Anna Keys");
            assertEquals(1, all(chat.findViewById(R.id.ChatContent), ImageView.class).size());
            assertTrue(download.exists());
            assertArrayEquals(new byte[] {1}, Files.readAllBytes(download.toPath()));
        } finally {
            AppUtils.downloadingUrls.remove(url);
        }
    }

    /** Whether the view shows a picture that is none of the app's own images. */
    private static boolean picture(View root) {
        for (View view : all(root, ImageView.class)) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() <= 0) return true;
        }
        return false;
    }

    /** Creates the account on the backend stand-in with the hash the app sends for it. */
    private void account(long id, String name) throws Exception {
        post("createaccount153326123", "n", name, "id", "" + id, "npw", AccountManager2.hashPasswordForId(id, "secret" + id), "ver", "278");
    }

    /** Logs in as the account on its own device and opens its conversations from a notification. */
    private Chat open(long id, String name) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putLong("lastAdTime", id)
                .putString("lastSongTitle", name).putString("accountEmail", "secret" + id).putString("deviceSerial", "device" + id).commit();
        LoadingFromNotification loading = Robolectric.buildActivity(LoadingFromNotification.class,
                new Intent(RuntimeEnvironment.getApplication(), LoadingFromNotification.class).putExtra("TYPE", 3)).setup().get();
        Chat chat = follow(loading, Chat.class);
        settle(1000);
        return chat;
    }

    private static void send(Chat chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.ChatSendText)).setText(text);
        chat.findViewById(R.id.ChatSend).performClick();
        settle(1000);
    }

    /** The texts of the room's lines. */
    private static List<String> lines(Chat chat) {
        return texts(chat.findViewById(R.id.ChatContent));
    }

    /** A multipart POST to the backend stand-in; byte[] values go as file parts. */
    private void post(String endpoint, Object... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/keyboard/" + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            boolean file = fields[i + 1] instanceof byte[];
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + (file ? "; filename=\"f\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) fields[i + 1] : fields[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        c.getInputStream().readAllBytes();
    }



}
