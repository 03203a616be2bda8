package org.obvibex.keyboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.obvibex.keyboardpro.R;

/** J13–J15: two accounts on the backend stand-in chat in a room, become friends, see a profile and ignore. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
    @Test
    public void twoAccountsChatBefriendAndIgnore() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("streakDays", 1).commit();
        account(1, "Anna Keys");
        account(2, "Ben Notes");
        post("profileupload1928443", "cid", "2", "npw", AccountManager2.hashPasswordForId(2, "secret2"), "ver", "278", "aboutme", "I play the blues.");

        // Ben: an empty line is not sent, a typed one is.
        Chat chat = open(2, "Ben Notes");
        send(chat, "   ");
        chat.findViewById(R.id.ChatRefresh).performClick();
        settle(800);
        assertTrue(lines(chat).toString(), lines(chat).isEmpty());
        send(chat, "Hi, I am Ben");
        assertTrue(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));
        chat.finish();

        // Anna reads it, opens Ben's profile from his name and asks for his friendship.
        chat = open(1, "Anna Keys");
        assertTrue(lines(chat).toString(), lines(chat).contains("Hi, I am Ben"));
        View screen = chat.getWindow().getDecorView();
        click(screen, lines(chat).get(0));
        settle(1000);
        assertTrue(texts(screen).toString(), texts(screen).contains("I play the blues."));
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
        // Ben is on his own device, whose process knows nothing of the list Anna keeps.
        Chat.helper.getIgnoredUsers().clear();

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

    /** A multipart POST to the backend stand-in. */
    private void post(String endpoint, String... fields) throws Exception {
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
        c.getInputStream().readAllBytes();
    }



}
