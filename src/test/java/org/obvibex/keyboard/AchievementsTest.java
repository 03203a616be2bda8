/*
 * Two scenario tests on the rewards screen and the hub. The first seeds today's counters just
 * below ten minutes of play, runs the keyboard screen briefly, collects the daily reward, and
 * checks that a second collection is refused. It then checks that the seven-day reward unlocks an
 * instrument that stays unlocked across newProcess and a restart. The second builds server data
 * with direct form requests (accounts, an uploaded song, two likes and a subscription), then walks
 * the hub's letters with pauses and resumes around the keyboard screen to check that each like is
 * collected exactly once. Helpers find room objects by the drawable resource they were made from,
 * and texts by substring.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The daily reward and the challenges, the likes in the letters and the news board. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest extends AppTest {

    @Test
    public void tenMinutesOfPlayEarnTheDailyRewardOnceAndOnlyEarnedChallengesUnlock() throws Exception {
        // Account 1 exists on the server, so the login saved in settings below matches it.
        signUp("Alice", "secret", 1);
        long now = System.currentTimeMillis();
        // The local day number is the millis plus the zone offset, divided by 86,400,000 ms per
        // day. Example: 1,728,000,000,000 + 3,600,000 + an offset of 3,600,000 gives 20,000, since
        // the 7,200,000 remainder is under a day. Storing it as "today" makes the seeded counters
        // belong to the current day.
        int today = (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
        // The counters an earlier session of today left: just under ten minutes played, on the seventh day.
        settings("Alice", "secret", 1).putInt("today", today).putLong("dailyMillis", 598_500L)
                .putInt("score", 500).putInt("sessionEnd", 7).commit();
        Room room = startApp();
        roomObject(room, R.drawable.roomkeyboard).performClick();
        // The keyboard counts the time from its start to leaving it as played.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, shadowOf(room).getNextStartedActivity()).setup();
        settle(1600);
        // Pausing and stopping Main ends the counted play time, which is then checked to reach ten
        // minutes.
        main.pause().stop();
        assertTrue("played " + Keyboard.Companion.getDailyMinutes(), Keyboard.Companion.getDailyMinutes() >= 10);

        room = startApp();
        roomObject(room, R.drawable.roomchest).performClick();
        Achievements achievements = follow(room, Achievements.class);
        View reward = achievements.findViewById(R.id.Daily10Reward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        reward.performClick();
        settle(800);
        // The reward popup is confirmed with the button labelled Yay before the score is read.
        click(achievements, Keyboard.Companion.getStringResource(R.string.Yay));
        settle(300);
        // 500 plus the daily reward gives 560, so the reward here is worth 60.
        assertEquals(560, Keyboard.Companion.getScore());
        assertNotNull("gold shown", findContaining(achievements, "560"));
        assertEquals(View.GONE, reward.getVisibility());

        // The view is gone, but performClick still runs its handler, which must refuse a second
        // collection and leave the score at 560.
        reward.performClick();
        settle(800);
        assertNotNull(findContaining(achievements, "You already collected this reward today."));
        assertEquals(560, Keyboard.Companion.getScore());

        // 20 minutes of guitar are not played yet: the E-Guitar stays locked.
        assertEquals(View.GONE, achievements.findViewById(R.id.GuitarReward).getVisibility());
        assertEquals(View.GONE, achievements.findViewById(R.id.GuitarFinished).getVisibility());
        // hasCode is still set, as newProcess set it for every instrument with a non-empty code.
        assertTrue(Instruments.instruments.get(Instruments.eGuitarIndex).hasCode);

        // Seven days played earn the Angklung: after a restart it is still unlocked and its reward not offered again.
        reward = achievements.findViewById(R.id.AngklungReward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        reward.performClick();
        settle(300);
        // newProcess wipes the in-memory state, so the unlock must come from what was stored.
        newProcess();
        room = startApp();
        roomObject(room, R.drawable.roomchest).performClick();
        achievements = follow(room, Achievements.class);
        assertEquals(View.GONE, achievements.findViewById(R.id.AngklungReward).getVisibility());
        assertTrue(Instruments.instruments.get(Instruments.angklungIndex).isAvailable());
    }

    @Test
    public void likesOfOnesSongAreCollectedAndNewsShowOnTheBoard() throws Exception {
        // Accounts 2 and 3 share a password, used below for their likes and subscription.
        signUp("Alice", "secret", 1);
        signUp("Bob", "other", 2);
        signUp("Carol", "other", 3);
        File sav = File.createTempFile("song", ".sav");
        // Four bytes are enough as the uploaded song's file content.
        Files.write(sav.toPath(), "song".getBytes());
        HttpRequest upload = request("chartsupload1928443", 1, "secret");
        upload.addFormField("songname", "Alice's Song");
        upload.addFormField("complete", "yes");
        upload.addFilePart("userfile", sav);
        // The upload's first reply line is the song id, which the likes refer to.
        String song = upload.finish().get(0);
        // Accounts 2 and 3 each rate the song with 1, leaving two likes to collect.
        for (long fan = 2; fan <= 3; fan++) {
            HttpRequest like = request("chartsrating1928443", fan, "other");
            like.addFormField("id", song);
            like.addFormField("r", "1");
            like.finish();
        }
        // Account 2 subscribes to account 1 (cid2), which should put news naming it on account 1's
        // board.
        HttpRequest subscribe = request("aboadd153326123", 2, "other");
        subscribe.addFormField("cid2", "1");
        subscribe.finish();
        // Only the login values and streakDays are stored for account 1, with no other counters.
        settings("Alice", "secret", 1).commit();

        // The launcher and hub are built by hand, not through startApp, so the hub's
        // ActivityController stays available for pause and resume.
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        settle(600);
        ActivityController<Room> hub = Robolectric.buildActivity(Room.class, shadowOf(loading).getNextStartedActivity()).setup();
        Room room = hub.get();
        settle(2000);
        // The board must show news naming the second account.
        assertNotNull("news on the board", findContaining(Room2.Companion.getNewsBoard(), "Bob"));

        // Back in the hub with likes waiting, it is left again at once: its start work doesn't run on the keyboard's screen.
        hub.pause().resume();
        roomObject(room, R.drawable.roomkeyboard).performClick();
        hub.pause();
        Robolectric.buildActivity(Main.class, shadowOf(room).getNextStartedActivity()).setup();
        settle(1500);

        hub.resume();
        settle(1500);
        // A letter is tapped and the keyboard tapped right after, so the like's reply arrives
        // while Main is in front.
        roomObject(room, R.drawable.liebesbrief).performClick();
        // The keyboard tapped at once; the like comes back while the keyboard's screen is current.
        roomObject(room, R.drawable.roomkeyboard).performClick();
        hub.pause();
        Robolectric.buildActivity(Main.class, shadowOf(room).getNextStartedActivity()).setup();
        settle(800);
        hub.resume();
        // pageIndex 1 shows that the first like was collected even though the keyboard screen was
        // current.
        assertEquals(1, ChartsPanel.pageIndex);
        assertNotNull(findContaining(room, "You received your first like on a song!"));
        // Back in the hub, the collected letter is gone and the waiting one is laid out again.
        hub.pause().resume();
        settle(1500);
        hub.pause();

        // After a restart only the like not yet collected waits; collecting the last one keeps the user logged in.
        newProcess();
        room = startApp();
        settle(1500);
        // After a restart only the uncollected like remains as a letter.
        assertEquals(1, Room2.Companion.getLoveLetters().size());
        roomObject(room, R.drawable.liebesbrief).performClick();
        settle(800);
        // Collecting the second like moves pageIndex to 2, and no letter is left in the room.
        assertEquals(2, ChartsPanel.pageIndex);
        assertNull(findContaining(room, "You received your first like on a song!"));
        assertNull(roomObjectOrNull(room, R.drawable.liebesbrief));
        // The kept name is unchanged, so collecting the last like keeps the user logged in.
        assertEquals("Alice", Keyboard.Companion.getLastSongTitle());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static HttpRequest request(String endpoint, long cid, String password) {
        // Each request carries the account id as cid and the password hashed for that id as npw,
        // as the app sends them.
        HttpRequest r = new HttpRequest("https://app.example/keyboard/" + endpoint + ".php", "UTF-8");
        r.addFormField("cid", "" + cid);
        r.addFormField("npw", AccountManager2.hashPasswordForId(cid, password));
        return r;
    }

    /** An account made on the server as the sign-up dialog makes it. */
    private static void signUp(String name, String password, long id) throws Exception {
        HttpRequest r = new HttpRequest("https://app.example/keyboard/createaccount153326123.php", "UTF-8");
        r.addFormField("n", name);
        r.addFormField("id", "" + id);
        r.addFormField("npw", AccountManager2.hashPasswordForId(id, password));
        // The first reply line must echo the id, which confirms the account was made under it.
        assertEquals("" + id, r.finish().get(0));
    }

    /** The settings a logged-in user left, with the privacy notice accepted. */
    private static android.content.SharedPreferences.Editor settings(String name, String password, long id) {
        // Stores the name under lastSongTitle, the password under accountEmail and the id under
        // lastAdTime. The editor is returned uncommitted, so callers can add keys before commit.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("lastSongTitle", name).putString("accountEmail", password)
                .putLong("lastAdTime", id).putInt("streakDays", 1);
    }

    private static View roomObjectOrNull(Room room, int drawable) {
        // Only direct children of the room layout are searched, not nested views.
        ViewGroup objects = room.findViewById(R.id.room);
        for (int i = 0; i < objects.getChildCount(); i++) {
            View v = objects.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        }
        return null;
    }

    private static View roomObject(Room room, int drawable) {
        View v = roomObjectOrNull(room, drawable);
        assertNotNull("room object " + drawable, v);
        return v;
    }

    private static View findContaining(Activity activity, String text) {
        // Searches from the decor view, so the activity's whole window is covered.
        return findContaining(activity.getWindow().getDecorView(), text);
    }

    private static View findContaining(View view, String text) {
        // Matches by substring and returns the first hit in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findContaining(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Unlike the base class's click, this matches by substring and clicks the found view itself,
     * without climbing to a parent with a listener.
     */
    private static void click(Activity activity, String text) {
        View button = findContaining(activity, text);
        assertNotNull("button " + text, button);
        button.performClick();
    }
}
