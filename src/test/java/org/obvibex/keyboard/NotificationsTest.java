/*
 * Drives the background notification path from server data to a posted notification.
 * privateMessageWaiting posts two accounts and a private message with multipart requests, then
 * saves settings that mark the user as consenting and signed in. fireAlarm stands in for the alarm
 * system: it advances the clock to the next scheduled alarm, starts UpdateService with that
 * alarm's intent, and returns what the NotificationManager holds. The tests check that a
 * notification is posted only while no screen is in front and that it opens the private chat. They
 * also check that a fresh start shows the waiting letter, and that events reach an HTTP server
 * only after the streak-day count is set from zero to one.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.obvibex.keyboardpro.R;

/** Background notifications and telemetry. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    @Test
    public void privateMessageNotifiesAndOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data is saved before newProcess, so the new process can only get it by reading the
        // saved settings back.
        privateMessageWaiting();
        // A new process: the account and the consent are only in the saved settings.
        newProcess();
        // The unlock broadcast is expected to schedule the alarm; without one, fireAlarm fails its
        // not-null check.
        new BootUp2().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        List<Notification> posted = fireAlarm();
        assertEquals(1, posted.size());

        // getSavedIntent recovers the Intent wrapped inside the notification's PendingIntent,
        // which is what a tap would send.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LoadingFromNotification.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TYPE", 0));
        // The chat id matches the sender's account id, 2, from privateMessageWaiting.
        assertEquals(2, open.getLongExtra("CHATID", 0));
        // Building the activity from that intent replays the user's tap.
        LoadingFromNotification loading = Robolectric.buildActivity(LoadingFromNotification.class, open).setup().get();
        follow(loading, Chat.class);
        settle(300);
        // The helper's state is static; it is read after the settle so the chat has finished
        // switching rooms.
        assertEquals(Chat.PRIVATE, Chat.helper.currentRoom());
        assertEquals(2, Chat.helper.getChatId());
        assertEquals("Ben Notes", Chat.helper.getChatName());
    }

    @Test
    public void noNotificationWhileTheAppIsInFront() throws Exception {
        privateMessageWaiting();
        // startApp leaves the hub resumed, so the app counts as in front when the alarm fires.
        startApp();
        // The phone is unlocked onto the hub, before its first ping.
        new BootUp2().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_USER_PRESENT));
        // The alarm still fires and the service still runs, but nothing is posted.
        assertEquals(0, fireAlarm().size());
    }

    /** Each of the other screens in front keeps the service quiet too. */
    @Test
    public void noNotificationWhileAnotherScreenIsInFront() throws Exception {
        privateMessageWaiting();
        Activity previous = startApp();
        new BootUp2().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_USER_PRESENT));
        for (Class<? extends Activity> screen : List.of(Achievements.class, Lessons.class, Settings.class, Chat.class)) {
            // Each screen is paused before the next one is built, so only one screen is resumed at
            // a time.
            new Instrumentation().callActivityOnPause(previous);
            previous = Robolectric.buildActivity(screen).setup().get();
            // The screen's name is the assertion message, so a failure shows which screen let a
            // notification through.
            assertEquals(screen.getSimpleName(), 0, fireAlarm().size());
        }
    }

    @Test
    public void aWaitingMessageShowsALetterOnAFreshStartThatOpensIt() throws Exception {
        privateMessageWaiting();
        // There are two requests, one from each side, each signed with that account's own
        // password.
        post("friendrequest153326123", "cid", "1", "npw", AccountManager2.hashPasswordForId(1, "anna@example.org"), "cid2", "2");
        post("friendrequest153326123", "cid", "2", "npw", "pw2", "cid2", "1");
        Room room = startApp();
        // This gives the hub time to fetch the waiting message and show the letter icon.
        settle(1500);
        find(room.getWindow().getDecorView(), R.drawable.brief).performClick();
        // The first letter explains itself first.
        click(room.getWindow().getDecorView(), "OK");
        Chat chat = follow(room, Chat.class);
        settle(1000);
        // The chat list row is found by its label text, which includes the count in parentheses.
        click(chat.getWindow().getDecorView(), "Ben Notes (1)");
        settle(1000);
        assertTrue(texts(chat.findViewById(R.id.ChatContent)).contains("Hello"));
    }

    @Test
    public void leavingTheForegroundNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        privateMessageWaiting();
        // The visible app has just pinged the update service, then leaves the foreground.
        Chat.helper.init(app);
        settle(100);
        Chat.helper.getMessenger().send(Message.obtain(null, 1234));
        settle(100);
        // The app is marked hidden before the runnable runs, so the ping sees the app in the
        // background.
        Keyboard.Companion.setAppVisible(false);
        new NotificationPingRunnable(app).run();
        // The first alarm still falls within the pings' quiet time; a later one notifies.
        assertEquals(0, fireAlarm().size());
        assertEquals(1, fireAlarm().size());
    }

    @Test
    public void eventsOnlyWithConsent() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the property below.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recorder.start();
        // The test expects Keyboard to send its events to the address in this system property.
        System.setProperty("keyboard.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
        try {
            Keyboard.Companion.setStreakDays(0);
            Keyboard.Companion.sendEvent("test", "no consent");
            // The sync thread starts only after the first event is queued; the 500 ms wait gives
            // it time to send, so zero hits means the event was dropped, not just late.
            Keyboard.Companion.startSyncThread();
            settle(500);
            assertEquals(0, hits.get());
            Keyboard.Companion.setStreakDays(1);
            Keyboard.Companion.sendEvent("test", "consent");
            settle(500);
            // Exactly one hit means the consented event arrived and the earlier one never did.
            assertEquals(1, hits.get());
        } finally {
            // The finally block stops the recorder even when an assertion fails.
            recorder.stop(0);
        }
    }

    /** The user (account 1, consented and logged in) and a friend (account 2) who has written to them. */
    private void privateMessageWaiting() throws Exception {
        // Account 1's password is derived from its id and the email that setAccountEmail saves
        // below, so the app can sign in from its settings.
        post("createaccount153326123", "n", "Anna Keys", "id", "1", "npw", AccountManager2.hashPasswordForId(1, "anna@example.org"));
        post("createaccount153326123", "n", "Ben Notes", "id", "2", "npw", "pw2");
        // The message goes from account 2 to account 1 in the private room.
        post("chatsend153326123", "cid", "2", "npw", "pw2", "room", Chat.PRIVATE, "cid2", "1", "kind", "text", "text", "Hello");
        // A streak-day count of 1 counts as consent; saveSettings writes all of these values to
        // the preferences that newProcess reads back.
        Keyboard.Companion.setStreakDays(1);
        Keyboard.Companion.setLastAdTime(1);
        Keyboard.Companion.setLastSongTitle("Anna Keys");
        Keyboard.Companion.setAccountEmail("anna@example.org");
        Keyboard.Companion.saveSettings("");
    }

    /** Moves the clock to the next alarm, starts the service it names and returns the notifications then shown. */
    private static List<Notification> fireAlarm() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull("no alarm scheduled", alarm);
        // The looper idles just up to the trigger time, clamped at 0 if that time has passed; a
        // trigger at 60000 with the clock at 45000 idles 15000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
        // The service is created straight from the PendingIntent's saved intent and started with
        // start id 1.
        Robolectric.buildService(UpdateService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This polls up to 20 × 50 ms = 1 s for a notification posted from another thread and
        // stops as soon as one appears, so a quiet run always waits the full second.
        for (int t = 0; t < 20 && shadowOf(manager).getAllNotifications().isEmpty(); t++) settle(50);
        return shadowOf(manager).getAllNotifications();
    }

    /** A multipart POST to the backend stand-in. */
    private String post(String endpoint, String... fields) throws Exception {
        // The URL is AppTest's server base plus /keyboard/<endpoint>.php.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/keyboard/" + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        // The boundary here must match the literal used in every part below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields come as name, value pairs; ("cid", "2") becomes one part. An odd count runs past
        // the end of the array.
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        // The closing delimiter ends the multipart body.
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // Reading the response sends the request; HttpURLConnection throws an IOException here for
        // error statuses.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
