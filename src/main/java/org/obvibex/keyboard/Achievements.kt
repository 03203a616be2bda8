/*
 * Shows the achievements screen and keeps the player's ranks, levels, gold and challenge unlocks
 * in shared static state. On create and resume the activity evaluates the challenge flags through
 * checkChallenges, then refreshProgress switches each row among its progress text, reward button
 * and finished mark, and the reward handlers change instrument or drum-style entries in Keyboard,
 * save settings and redraw. The daily rewards are requested from a server on a worker thread; a
 * good reply overwrites score, rank and claim day before animateCoins and animateLevelPoints
 * replay the gain. Those two animators build overlays on the given activity's root view and share
 * counters with the clear listeners, which remove an overlay only after its last fade ends.
 * initRanks must fill the rank table before rankTitle or the rank walks read it.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.util.ArrayList

/**
 * Screen activity whose rows and counters are all redrawn from Keyboard, Profile, Instruments and
 * BackingTrack fields. It holds only closeList and the two loaded sound ids itself; everything
 * else lives in the companion, reachable without an instance.
 */
class Achievements : Activity() {

    /**
     * Stack of close actions handed to each Popup created here. onBackPressed runs only the newest
     * entry, and the list is also passed to animateLevelPoints and showLevelDialog so popups
     * opened there get the same list.
     */
    val closeList = ArrayList<Runnable>()
    /**
     * Sound ids stay 0 until the loader thread in onCreate assigns them, so a reward tapped right
     * after opening may pass 0. animateCoins and animateLevelPoints skip playback for ids that are
     * not above 0.
     */
    private var rewardSound: Int = 0
    private var levelSound: Int = 0

    /**
     * Sets up the screen in order: Keyboard.initAll, background sound loading, rank table and
     * first redraw, fonts, hiding the list under ads, swipe-to-close, background image, then the
     * rank rows added at runtime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_achievements)
        Keyboard.initAll(this)
        val b: Context = this@Achievements

        // Sound loading runs off the main thread so onCreate does not wait for it; the rest of
        // onCreate proceeds before the ids exist.
        Thread(object : Runnable {
            override fun run() {
                levelSound = SoundPlayer.load(b, R.raw.lvlup)
                rewardSound = SoundPlayer.load(b, R.raw.coins)
            }
        }).start()

        // initRanks must come before refreshProgress, because refreshProgress calls
        // Rank.rankTitle, which for any value other than -1 walks the table and reads its last
        // entry, and the loop further down reads ranks as well.
        initRanks()
        refreshProgress()

        // applyTypeface runs on the whole layout first; the headline then gets the regular font in
        // bold on top of it.
        Keyboard.applyTypeface(findViewById<ViewGroup>(R.id.AchievementsLayout))
        findViewById<TextView>(R.id.achievementsheadline)!!.setTypeface(Keyboard.regularFont, Typeface.BOLD)

        // With ads enabled the whole achievement list is hidden; rows added below still go into
        // that hidden list.
        if (Keyboard.isAdsEnabled) {
            findViewById<View>(R.id.AchievementsList)!!.setVisibility(View.GONE)
        }
        val context = this@Achievements
        // Either swipe direction closes the screen; both handlers call finish and return false.
        findViewById<View>(R.id.AchievementsScrollView)!!.setOnTouchListener(object : AppUtils.SwipeListener(context) {
            public override fun onSwipeRight(): Boolean {
                AppUtils.log("Swipe Right!")
                finish()
                return false
            }

            public override fun onSwipeLeft(): Boolean {
                AppUtils.log("Swipe Left!")
                finish()
                return false
            }
        })
        Keyboard.loadScaledImage(context, findViewById<ImageView>(R.id.AchievementsBackground), R.drawable.achievementsbg, Keyboard.screenWidth, Keyboard.screenHeight)

        // Adds a row only for the first rank above the player's likes, then stops. Example: 50
        // likes passes thresholds 3, 10 and 33 and stops at 100, giving that rank's tip and
        // progress 50/100. Likes at or above every threshold add no row. Index 0 is skipped
        // because its threshold is 0.
        for (i in 1..<Achievements.ranks.size) {
            if (Achievements.ranks[i].threshold > Profile.likes) {
                addAchievementRow(R.drawable.teacher, Achievements.ranks[i].description, Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + Profile.likes + "/" + Achievements.ranks[i].threshold, false)
                break
            }
        }
        // The 10000-likes row appears only while both lessonCount and sessionKey are 0; it is
        // marked done, with the check image and no progress text, once likes reach 10000.
        if (Keyboard.lessonCount == 0 && Keyboard.sessionKey == 0) {
            addAchievementRow(R.drawable.teacher, Keyboard.getStringResource(R.string.Achievement10000Likes), Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + Profile.likes + "/" + 10000, Profile.likes >= 10000)
        }
    }

    /**
     * Builds one horizontal row (image, title, optional progress text, check image) and appends it
     * to AchievementsList. When done is true the progress text is left out and the check image
     * shows; otherwise the check image is added but GONE, so it takes no space.
     */
    private fun addAchievementRow(img: Int, title: String, text: String, done: Boolean) {
        val context: Context = this@Achievements
        val row: LinearLayout = LinearLayout(context)
        row.setOrientation(LinearLayout.HORIZONTAL)
        row.setGravity(Gravity.CENTER_VERTICAL)
        row.setBackgroundResource(R.drawable.achievement)
        row.setPadding(Keyboard.dpToPx(10f), Keyboard.dpToPx(10f), Keyboard.dpToPx(10f), Keyboard.dpToPx(10f))

        val image: ImageView = ImageView(context)
        image.setImageResource(img)
        row.addView(image, Keyboard.dpToPx(70f), Keyboard.dpToPx(45f))

        val view1: TextView = Keyboard.createTextView(context, title)
        view1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)

        // Zero width plus a weight lets LinearLayout share the width left after the fixed-size
        // images: with the progress text present the title gets 20 of 30 parts and the text 10;
        // without it the title takes all of it.
        var param: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 20f;
        row.addView(view1, param);

        if (!done) {
            val view2: TextView = Keyboard.createTextView(context, text)
            view2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)

            val param2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            param2.weight = 10f
            view2.setGravity(Gravity.END)
            row.addView(view2, param2)
        }

        val haken: ImageView = ImageView(context)
        haken.setImageResource(R.drawable.haken)
        if (!done) haken.setVisibility(View.GONE)
        row.addView(haken, Keyboard.dpToPx(50f), Keyboard.dpToPx(40f));

        // Full width with a 10 dp bottom margin keeps consecutive rows apart.
        val param1: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param1.setMargins(0, Keyboard.dpToPx(0f), 0, Keyboard.dpToPx(10f))
        (findViewById<View>(R.id.AchievementsList) as LinearLayout).addView(row, param1)
    }

    /**
     * Unlocks the guitar entry. Clearing hasCode is what refreshProgress reads as finished, and
     * the instrument's code is copied into keyLabels at the same index before settings are saved.
     * refreshProgress must run last so the guitar row switches to its finished mark at once.
     */
    fun onGuitarReward(v: View) {
        Popup(this@Achievements, null,
            Html.fromHtml(Keyboard.getStringResource(R.string.AchievementGuitarUnlocked)),
            Keyboard.getStringResource(R.string.Yay));
        Instruments.instruments[Instruments.eGuitarIndex].hasCode = false;
        Keyboard.keyLabels[Instruments.eGuitarIndex] = Instruments.instruments[Instruments.eGuitarIndex].code;
        SoundPlayer.play(levelSound);
        Keyboard.sendEvent("ChallengeGuitar", "");
        Keyboard.saveSettings("");
        refreshProgress();
    }

    /**
     * Same unlock steps for the accompaniment, applied to the drum style at index drumStyleCount:
     * noPattern set true is the finished test in refreshProgress and checkChallenges, and its key
     * is copied into keyValues at that same index.
     */
    fun onAccReward(v: View) {
        Popup(this@Achievements, null,
            Html.fromHtml(Keyboard.getStringResource(R.string.AchievementAccUnlocked)),
            Keyboard.getStringResource(R.string.Yay));
        BackingTrack.drumStyles[BackingTrack.drumStyleCount].noPattern = true;
        Keyboard.keyValues[BackingTrack.drumStyleCount] = BackingTrack.drumStyles[BackingTrack.drumStyleCount].key;
        SoundPlayer.play(levelSound);
        Keyboard.sendEvent("ChallengeAcc", "");
        Keyboard.saveSettings("");
        refreshProgress();
    }

    /**
     * Angklung unlock, the same steps as the guitar handler applied to angklungIndex.
     */
    fun onAngklungReward(v: View) {
        Popup(this@Achievements, null,
            Html.fromHtml(Keyboard.getStringResource(R.string.AchievementAngklungUnlocked)),
            Keyboard.getStringResource(R.string.Yay));

        Instruments.instruments[Instruments.angklungIndex].hasCode = false;
        Keyboard.keyLabels[Instruments.angklungIndex] = Instruments.instruments[Instruments.angklungIndex].code;
        SoundPlayer.play(levelSound);
        Keyboard.sendEvent("ChallengeAngklung", "");
        Keyboard.saveSettings("");
        refreshProgress();
    }

    /**
     * Bell unlock on bellIndex; besides the usual steps it logs the copied code.
     */
    fun onBellReward(v: View) {
        Popup(this@Achievements, null,
            Html.fromHtml(Keyboard.getStringResource(R.string.AchievementBellUnlocked)),
            Keyboard.getStringResource(R.string.Yay));

        Instruments.instruments[Instruments.bellIndex].hasCode = false;
        Keyboard.keyLabels[Instruments.bellIndex] = Instruments.instruments[Instruments.bellIndex].code;


        AppUtils.log("Loaded Unlockcode " + Instruments.instruments[Instruments.bellIndex].code);
        SoundPlayer.play(levelSound);
        Keyboard.sendEvent("ChallengeBell", "");
        Keyboard.saveSettings("");
        refreshProgress();
    }

    /**
     * Runs only the newest close action and leaves removing it from the list to that action; with
     * nothing registered, default back handling finishes the activity.
     */
    override fun onBackPressed() {
        if (closeList.size > 0) {
            closeList.get(closeList.size - 1).run()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Redraws every counter and challenge row. For each row the Reward view is hidden when its
     * flag is false and the Progress view when it is true; a finished test then hides Reward (and
     * for daily rows Progress) and shows the Finished mark. Example for Daily10: 12 minutes today
     * with lastDay not today makes daily10Claimed true, so the progress text hides and the reward
     * stays; once lastDay equals today only the Finished mark remains.
     */
    fun refreshProgress() {
        // checkChallenges runs first because every visibility choice below reads the flags it
        // sets.
        checkChallenges();

        (findViewById<View>(R.id.KeyCountText) as TextView).setText("" + Keyboard.subscriptionTime);
        (findViewById<View>(R.id.MinutesCountText) as TextView).setText("" + Keyboard.lastSeenTime);
        (findViewById<View>(R.id.DaysCountText) as TextView).setText("" + Keyboard.sessionEnd);
        (findViewById<View>(R.id.RankText) as TextView).setText(Rank.rankTitle(Profile.likes, Keyboard.sessionEnd.toInt()));

        (findViewById<View>(R.id.Daily10Progress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + Keyboard.dailyMinutes.toInt() + "/10");
        (if (!daily10Claimed) findViewById<View>(R.id.Daily10Reward) as View else findViewById<View>(R.id.Daily10Progress) as View).setVisibility(
            View.GONE
        );
        (if (Keyboard.lastDay == Keyboard.today) {
            (findViewById<View>(R.id.Daily10Finished) as View).setVisibility(View.VISIBLE)
            (findViewById<View>(R.id.Daily10Reward) as View).setVisibility(View.GONE)
            // This branch's value is Daily10Progress, so the trailing setVisibility(GONE) hides
            // it; in the else branch the same call hides Daily10Finished instead.
            findViewById<View>(R.id.Daily10Progress) as View
        } else findViewById<View>(R.id.Daily10Finished) as View).setVisibility(
            View.GONE
        );

        (findViewById<View>(R.id.Daily30Progress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + Keyboard.dailyMinutes.toInt() + "/30");
        (if (!daily30Claimed) findViewById<View>(R.id.Daily30Reward) as View else findViewById<View>(R.id.Daily30Progress) as View).setVisibility(
            View.GONE
        );
        (if (Keyboard.lastDayAlt == Keyboard.today) {
            (findViewById<View>(R.id.Daily30Finished) as View).setVisibility(View.VISIBLE)
            (findViewById<View>(R.id.Daily30Reward) as View).setVisibility(View.GONE)
            // Daily30 repeats the Daily10 logic with lastDayAlt as its finished test and 30
            // minutes as its goal.
            findViewById<View>(R.id.Daily30Progress) as View
        } else findViewById<View>(R.id.Daily30Finished) as View).setVisibility(
            View.GONE
        );


        (findViewById<View>(R.id.AccProgress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + (Keyboard.accPlayTime / 60000.0).toInt() + "/20");
        (if (!Achievements.accChallenge) findViewById<View>(R.id.AccReward) as View else findViewById<View>(R.id.AccProgress) as View).setVisibility(
            View.GONE
        );
        (if (BackingTrack.drumStyles[BackingTrack.drumStyleCount].noPattern) {
            (findViewById<View>(R.id.AccFinished) as View).setVisibility(View.VISIBLE)
            // A finished accompaniment hides AccReward through the trailing call; AccProgress
            // keeps whatever the flag step above gave it. Progress shows whole minutes from
            // milliseconds, e.g. 1,250,000 ms / 60000 = 20.8, shown as 20/20.
            findViewById<View>(R.id.AccReward) as View
        } else findViewById<View>(R.id.AccFinished) as View).setVisibility(View.GONE);


        (findViewById<View>(R.id.GuitarProgress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + (Keyboard.guitarPlayTime / 60000.0).toInt() + "/20");
        (if (!Achievements.guitarChallenge) findViewById<View>(R.id.GuitarReward) as View else findViewById<View>(R.id.GuitarProgress) as View).setVisibility(
            View.GONE
        );
        (if (!Instruments.instruments[Instruments.eGuitarIndex].hasCode) {
            (findViewById<View>(R.id.GuitarFinished) as View).setVisibility(View.VISIBLE)
            // The guitar counts as finished once its hasCode is false, the state onGuitarReward
            // sets.
            findViewById<View>(R.id.GuitarReward) as View
        } else findViewById<View>(R.id.GuitarFinished) as View).setVisibility(View.GONE);

        (findViewById<View>(R.id.AngklungProgress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + (Keyboard.sessionEnd) + "/7");
        (if (!Achievements.angklungChallenge) findViewById<View>(R.id.AngklungReward) as View else findViewById<View>(R.id.AngklungProgress) as View).setVisibility(
            View.GONE
        );
        (if (!Instruments.instruments[Instruments.angklungIndex].hasCode) {
            (findViewById<View>(R.id.AngklungFinished) as View).setVisibility(View.VISIBLE)
            // Angklung progress is sessionEnd against 7, the same bound checkChallenges uses for
            // angklungChallenge.
            findViewById<View>(R.id.AngklungReward) as View
        } else findViewById<View>(R.id.AngklungFinished) as View).setVisibility(
            View.GONE
        );

        (findViewById<View>(R.id.BellProgress) as TextView).setText(Keyboard.getStringResource(R.string.AchivementProgress) + "\n" + (Keyboard.lastSeenTime) + "/30");
        (if (!Achievements.bellChallenge) findViewById<View>(R.id.BellReward) as View else findViewById<View>(R.id.BellProgress) as View).setVisibility(
            View.GONE
        );
        (if (!Instruments.instruments[Instruments.bellIndex].hasCode) {
            (findViewById<View>(R.id.BellFinished) as View).setVisibility(View.VISIBLE)
            // Bell progress is lastSeenTime against 30, matching checkChallenges.
            findViewById<View>(R.id.BellReward) as View
        } else findViewById<View>(R.id.BellFinished) as View).setVisibility(
            View.GONE
        );

        // A today value of -1 hides both daily rows, matching checkChallenges, which never makes
        // the 10-minute reward claimable for that value.
        if (Keyboard.today == -1) {
            (findViewById<View>(R.id.AchievementDaily10) as View).setVisibility(View.GONE);
            (findViewById<View>(R.id.AchievementDaily30) as View).setVisibility(View.GONE);
        }
    }

    /**
     * Claims the 30-minute daily reward through the server. The request runs on its own thread;
     * every outcome, good or bad, is shown through a Runnable moved to the UI thread, since views
     * and popups must not be touched from the worker.
     */
    fun onDailyReward30(d: View) {
        val e: Achievements = this@Achievements;
        val t: Thread = object : Thread() {
            public override fun run() {
                try {
                    val request: HttpRequest = HttpRequest(
                        "https://app.example/keyboard/achievementget153326123.php",
                        "UTF-8"
                    );
                    request.addHeaderField("User-Agent", "CodeJava");
                    request.addFormField("cid", "" + Keyboard.lastAdTime);
                    request.addFormField(
                        "pw",
                        "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail)
                    );
                    request.addFormField(
                        "npw",
                        "" + AccountManager2.hashPasswordForId(
                            Keyboard.lastAdTime,
                            Keyboard.accountEmail
                        )
                    );
                    request.addFormField("ver", "278");
                    // The current score and rank are sent alongside the amounts 100 and 4 (2 * 2)
                    // that the success path later replays, plus the tier value 30.
                    request.addFormField("cg", "" + Keyboard.score);
                    request.addFormField("g", "" + 100);
                    request.addFormField("cp", "" + Keyboard.rank);
                    request.addFormField("lp", "" + 2 * 2);
                    request.addFormField("t", "" + 30);
                    // finish returns the reply as indexable strings: a negative first entry means
                    // refusal with its message second, and exactly four entries mean success with
                    // new score, rank and claim day in entries 1 to 3; any other shape gets the
                    // generic error.
                    val b = request.finish()
                    AppUtils.log("Response was " + b);
                    if (b.get(0).toInt() < 0) {
                        // d.post and runOnUiThread both move the popup onto the UI thread; the
                        // worker itself only builds and sends the request.
                        d.post(object : Runnable {
                            public override fun run() {
                                Popup(
                                    e, closeList, b.get(1),
                                    Keyboard.getStringResource(R.string.OK)
                                ).addImage(
                                    e,
                                    R.drawable.info,
                                    Keyboard.dpToPx(20f),
                                    Keyboard.dpToPx(20f)
                                );
                            }
                        })

                    } else if (b.size == 4) {
                        e.runOnUiThread(object : Runnable {
                            public override fun run() {
                                Keyboard.score = b.get(1).toInt();
                                Keyboard.rank = b.get(2).toInt().toLong();
                                Keyboard.lastDayAlt = b.get(3).toInt();
                                // The runnable given to the popup replays the gain: score and rank
                                // are first lowered by the same 100 and 4 that animateCoins and
                                // animateLevelPoints add back, so the animations end on the
                                // server's totals instead of counting the reward twice.
                                Popup(
                                    e, closeList,
                                    Html.fromHtml(
                                        Keyboard.getStringResource(
                                            R.string.AchievementDaily30Unlocked
                                        )
                                    ),
                                    Keyboard.getStringResource(R.string.Yay),
                                    object : Runnable {
                                        public override fun run() {
                                            SoundPlayer.play(rewardSound);
                                            // Clears the claimable flag; the following
                                            // refreshProgress reruns checkChallenges, which sets
                                            // it again only if lastDayAlt still differs from
                                            // today.
                                            daily30Claimed = false;
                                            Keyboard.score = Keyboard.score - 100;
                                            animateCoins(
                                                e,
                                                100,
                                                null,
                                                rewardSound
                                            );
                                            Keyboard.rank = Keyboard.rank - 2 * 2;
                                            animateLevelPoints(
                                                e,
                                                closeList,
                                                2 * 2,
                                                0,
                                                null,
                                                null,
                                                null,
                                                levelSound
                                            );

                                            // Redraw after the totals are restored, so the row
                                            // shows the Finished mark for the stored claim day.
                                            refreshProgress();
                                            Keyboard.sendEvent(
                                                "ChallengeDaily10",
                                                "New Gold: " + Keyboard.score
                                            );
                                        }
                                    })
                                // The level sound plays as soon as the popup is built, independent
                                // of its runnable.
                                SoundPlayer.play(levelSound);
                            }
                        })
                    } else {
                        // Replies that are neither a negative status nor exactly four entries get
                        // the generic internet error.
                        d.post(object : Runnable {
                            public override fun run() {
                                Popup(
                                    e, closeList,
                                    "Internet error: Could not update your gold and levelpoints! Please try again!",
                                    Keyboard.getStringResource(R.string.OK)
                                ).addImage(
                                    e,
                                    R.drawable.info,
                                    Keyboard.dpToPx(20f),
                                    Keyboard.dpToPx(20f)
                                );
                            }
                        })
                    }
                } catch (ie: Exception) {
                    // Network or parse failures in the worker land here; the exception message is
                    // appended to the popup text on the UI thread.
                    e.runOnUiThread(object : Runnable {
                        public override fun run() {
                            Popup(
                                e,
                                closeList,
                                "Internet error: Could not update your gold and levelpoints! Please try again! (" + ie.message + ")",
                                Keyboard.getStringResource(R.string.OK)
                            )
                        }
                    })
                }
            }
        }
        t.start();
    }

    /**
     * Claims the 10-minute daily reward with the same request and reply handling as
     * onDailyReward30; it differs in the amounts 60 gold and 2 level points, tier value 10, and in
     * storing the claim day in lastDay.
     */
    fun onDailyReward10(d: View) {
        val e: Achievements = this@Achievements;
        val t: Thread = object : Thread() {
            public override fun run() {
                try {
                    val request: HttpRequest = HttpRequest(
                        "https://app.example/keyboard/achievementget153326123.php",
                        "UTF-8"
                    );
                    request.addHeaderField("User-Agent", "CodeJava");
                    request.addFormField("cid", "" + Keyboard.lastAdTime);
                    request.addFormField(
                        "pw",
                        "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail)
                    );
                    request.addFormField(
                        "npw",
                        "" + AccountManager2.hashPasswordForId(
                            Keyboard.lastAdTime,
                            Keyboard.accountEmail
                        )
                    );
                    request.addFormField("ver", "278");
                    request.addFormField("cg", "" + Keyboard.score);
                    // Amounts for this tier: 60 gold and, below, 2 level points with tier value
                    // 10; the success path replays exactly these.
                    request.addFormField("g", "" + 60);
                    request.addFormField("cp", "" + Keyboard.rank);
                    request.addFormField("lp", "" + 2);
                    request.addFormField("t", "" + 10);
                    val b = request.finish()
                    AppUtils.log("Response was " + b);
                    if (b.get(0).toInt() < 0) {
                        d.post(object : Runnable {
                            public override fun run() {
                                Popup(
                                    e, closeList, b.get(1),
                                    Keyboard.getStringResource(R.string.OK)
                                ).addImage(
                                    e,
                                    R.drawable.info,
                                    Keyboard.dpToPx(20f),
                                    Keyboard.dpToPx(20f)
                                );
                            }
                        })

                    } else if (b.size == 4) {
                        e.runOnUiThread(object : Runnable {
                            public override fun run() {
                                Keyboard.score = b.get(1).toInt();
                                Keyboard.rank = b.get(2).toInt().toLong();
                                // Storing the reply's day in lastDay is what stops the reward from
                                // coming back: checkChallenges makes it claimable only while
                                // lastDay differs from today, and refreshProgress shows Finished
                                // when they match.
                                Keyboard.lastDay = b.get(3).toInt();
                                Popup(
                                    e, closeList,
                                    Html.fromHtml(
                                        Keyboard.getStringResource(
                                            R.string.AchievementDaily10Unlocked
                                        )
                                    ),
                                    Keyboard.getStringResource(R.string.Yay),
                                    object : Runnable {
                                        public override fun run() {
                                            SoundPlayer.play(rewardSound);
                                            daily10Claimed = false;
                                            // Lowering score by 60 here and rank by 2 below,
                                            // before the animations add them back, leaves the
                                            // server's totals in place after the replay.
                                            Keyboard.score = Keyboard.score - 60;
                                            animateCoins(
                                                e,
                                                60,
                                                null,
                                                rewardSound
                                            );
                                            Keyboard.rank = Keyboard.rank - 2;
                                            animateLevelPoints(
                                                e,
                                                closeList,
                                                2,
                                                0,
                                                null,
                                                null,
                                                null,
                                                levelSound
                                            );
                                            refreshProgress();
                                            Keyboard.sendEvent(
                                                "ChallengeDaily10",
                                                "New Gold: " + Keyboard.score
                                            );
                                        }
                                    })
                                SoundPlayer.play(levelSound);
                            }
                        })
                    } else {
                        d.post(object : Runnable {
                            public override fun run() {
                                Popup(
                                    e, closeList,
                                    "Internet error: Could not update your gold and levelpoints! Please try again!",
                                    Keyboard.getStringResource(R.string.OK)
                                ).addImage(
                                    e,
                                    R.drawable.info,
                                    Keyboard.dpToPx(20f),
                                    Keyboard.dpToPx(20f)
                                );
                            }
                        })
                    }
                } catch (ie: Exception) {
                    // Failures of the 10-minute request are reported the same way as for the
                    // 30-minute one, with the exception message appended.
                    e.runOnUiThread(object : Runnable {
                        public override fun run() {
                            Popup(
                                e,
                                closeList,
                                "Internet error: Could not update your gold and levelpoints! Please try again! (" + ie.message + ")",
                                Keyboard.getStringResource(R.string.OK)
                            )
                        }
                    })
                }
            }
        }
        t.start();
    }

    /**
     * appVisible is cleared and settings written whenever the screen leaves the foreground.
     */
    public override fun onPause() {
        AppUtils.log("Main: Pause");
        super.onPause();
        Keyboard.appVisible = false;
        Keyboard.saveSettings("");
    }

    /**
     * Each return to the screen marks the app visible, starts the chat notification thread,
     * reloads settings and then redraws, so refreshProgress reads the freshly loaded Keyboard
     * fields.
     */
    public override fun onResume() {
        super.onResume();

        Keyboard.appVisible = true;
        val context: Context = this@Achievements;
        Chat.helper.startNotificationThread(
            context
        );
        Keyboard.loadSettings("", false);
        Keyboard.sendEvent("Achievements", "");

        refreshProgress();
        Keyboard.checkDiskSpace(context, closeList);
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One rank step: display name, tip text, minimum value (threshold) and colour. The companion
     * helpers read the shared Achievements.ranks table, which initRanks must fill in ascending
     * threshold order, since each helper walks it from the front.
     */
    class Rank(val name: String, val description: String, val threshold: Int, val color: Int) {
        companion object {
            /**
             * Returns 0 for values at or below 0, otherwise the first index from 1 whose threshold
             * exceeds the value. Example: 50 gives 4 (threshold 100), 3 gives 2 (threshold 10).
             */
            fun indexForPoints(Points: Int): Int {
                if (Points <= 0) return 0
                var i = 1
                while (i < Achievements.ranks.size) {
                    if (Points < Achievements.ranks[i].threshold) {
                        return i
                    }
                    i++
                }
                return Achievements.ranks.size + 1
            }

            /**
             * Returns the name of the highest rank whose threshold the value reaches. A value of
             * -1 selects the fixed five-step scale of rankLimit1 to rankLimit4; any other negative
             * value gives an empty string.
             */
            fun rankTitle(currentRank: Int, currentPoints: Int): String {
                if (currentRank == -1) {
                    // Example on the -1 scale: 2 points give Novice, 3 Student, 25 Musician, 100
                    // or more GrandMaster; each bound is exclusive, so exactly 10 already counts
                    // as Musician.
                    if (currentPoints < Achievements.rankLimit1) {
                        return Keyboard.getStringResource(R.string.RankNovice)
                    } else if (currentPoints < Achievements.rankLimit2) {
                        return Keyboard.getStringResource(R.string.RankStudent)
                    } else if (currentPoints < Achievements.rankLimit3) {
                        return Keyboard.getStringResource(R.string.RankMusician)
                    } else if (currentPoints < Achievements.rankLimit4) {
                        return Keyboard.getStringResource(R.string.RankMaster)
                    } else {
                        return Keyboard.getStringResource(R.string.RankGrandMaster)
                    }
                }
                if (currentRank < 0) return ""
                // Walk example: 40 passes 3, 10 and 33, stops at 100 and returns ranks[3], the
                // Amateur name; 0 stops at once and returns ranks[0].
                var i = 1
                while (i < Achievements.ranks.size) {
                    if (currentRank >= Achievements.ranks[i].threshold) {
                        i++
                        continue
                    }
                    return Achievements.ranks[i - 1].name
                }
                // Values at or above the last threshold, 6666 in the table from initRanks, get the
                // last rank's name. An empty table makes this index -1 and throws, hence initRanks
                // must run first.
                return Achievements.ranks[Achievements.ranks.size - 1].name
            }

            /**
             * Colour for a rank value; -1 uses the fixed five-step scale, where isflat picks a
             * different orange only for the Master step.
             */
            fun rankColor(currentRank: Int, progress: Int, isflat: Boolean): Int {
                if (currentRank == -1) {
                    if (progress < Achievements.rankLimit1) {
                        return Color.rgb(0, 0, 140)
                    } else if (progress < Achievements.rankLimit2) {
                        return Color.rgb(70, 70, 230);
                    } else if (progress < Achievements.rankLimit3) {
                        return Color.rgb(140, 0, 0);
                    } else if (progress < Achievements.rankLimit4) {
                        return if (isflat) Color.rgb(160, 60, 0) else Color.rgb(180, 110, 0);
                    } else {
                        return Color.rgb(120, 200, 120);
                    }
                }
                // The table is filled on first use; comment rows ask for colours before any achievements screen opened.
                Achievements.initRanks()
                // Starts at the first colour and takes the colour of every threshold strictly
                // below the value; with ascending thresholds the last match wins. Example: 10
                // passes 0 and 3 but not 10, giving the 3-threshold colour; any negative value
                // other than -1 keeps the first colour.
                var result = Achievements.ranks[0].color;
                for (i in Achievements.ranks) {
                    if (currentRank > i.threshold) result = i.color;
                }
                return result;
            }
        }
    }

    /**
     * Shared state and helpers used without an instance: challenge flags, the rank table, the
     * overlay views and counters of the coin and level animations, and the level dialog.
     */
    companion object {
        // Game progress and challenges
        var guitarChallenge: Boolean = false
        /**
         * Challenge flags are set by checkChallenges once a goal is reached and read by
         * refreshProgress to choose between reward and progress views; in this file they are only
         * ever set to true.
         */
        var accChallenge: Boolean = false
        var angklungChallenge: Boolean = false
        var bellChallenge: Boolean = false
        /**
         * Set on a new day by checkChallenges; it does not affect that method's return value and
         * is not read in this file.
         */
        var newDayChallenge: Boolean = false

        /**
         * Bounds of the fixed scale used by rankTitle and rankColor only when the rank value is
         * -1; each is an exclusive upper bound.
         */
        val rankLimit1: Int = 3
        val rankLimit2: Int = 10
        val rankLimit3: Int = 40
        val rankLimit4: Int = 100

        /**
         * Guards initRanks so the table is built, and checkChallenges run from it, only once per
         * process; nothing in this file resets it.
         */
        private var ranksLoaded: Boolean = false
        /**
         * Rank table in ascending threshold order; every walk in Rank's companion and in onCreate
         * depends on that order.
         */
        val ranks = ArrayList<Rank>()

        // Progress tracking
        private var levelAnimCount = 0
        /**
         * Count fade animations in flight for each overlay. The clear listeners decrement them and
         * remove the overlay only when the last one ends, so a new call during a running fade
         * keeps its overlay up.
         */
        private var coinAnimCount = 0
        /**
         * Overlays built by animateLevelPoints and animateCoins when no caller views are given;
         * they stay referenced here until a clear listener removes and nulls them.
         */
        private var progressLayout: RelativeLayout? = null
        private var coinLayout: LinearLayout? = null

        /**
         * True while a daily reward is claimable: checkChallenges sets it and the matching reward
         * callback clears it. refreshProgress shows the reward view only while it is true.
         */
        private var daily10Claimed: Boolean = false
        private var daily30Claimed: Boolean = false

        /**
         * Fills the nine-rank table with thresholds 0, 3, 10, 33, 100, 333, 1000, 3333 and 6666;
         * each tip is filled with its threshold as text, so both numbers must change together.
         * Names and tips are read through Keyboard.getStringResource at this point, so the table
         * keeps the strings of the first call.
         */
        fun initRanks() {
            if (!ranksLoaded) {
                // A non-empty table is left as it is; only checkChallenges and the loaded flag
                // follow.
                if (ranks.size == 0) {
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankNovice), "",
                            0, Color.rgb(0, 0, 140)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankTrainee),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankTraineeTip
                                ), "3"
                            ),
                            3, Color.rgb(70, 70, 230)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankStudent),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankStudentTip
                                ), "10"
                            ),
                            10, Color.rgb(180, 0, 180)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankAmateur),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankAmateurTip
                                ), "33"
                            ),
                            33, Color.rgb(140, 90, 0)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankMusician),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankMusicianTip
                                ), "100"
                            ),
                            100, Color.rgb(250, 0, 0)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankMaster),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankMasterTip
                                ), "333"
                            ),
                            333, Color.rgb(50, 130, 60)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankGrandMaster),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.RankGrandMasterTip), "1000"
                            ),
                            1000, Color.rgb(120, 200, 120)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankStar),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankStarTip
                                ), "3333"
                            ),
                            3333, Color.rgb(255, 170, 0)
                        )
                    );
                    ranks.add(
                        Rank(
                            Keyboard.getStringResource(R.string.RankSuperstar),
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(
                                    R.string.RankSuperstarTip
                                ), "6666"
                            ),
                            6666, Color.rgb(100, 100, 100)
                        )
                    );
                }
                // Challenge flags are evaluated once as part of the first load as well.
                checkChallenges()
                ranksLoaded = true
            }
        }

        /**
         * Sets the challenge flags from play statistics and returns true when some reward is open:
         * a reached goal whose unlock is still pending, or a claimable daily reward. Every branch
         * only sets flags to true; clearing the daily ones is left to the reward callbacks.
         */
        fun checkChallenges(): Boolean {
            var result = false
            // Play times are milliseconds, so 20 minutes means 1,200,000 or more; 1,199,999 ms
            // gives 19.99998 and fails.
            if (Keyboard.guitarPlayTime / 60000.0 >= 20) {
                guitarChallenge = true
                if (Instruments.instruments[Instruments.eGuitarIndex].hasCode) {
                    result = true
                    AppUtils.log("Challenge 1")
                }
            }
            if (Keyboard.accPlayTime / 60000.0 >= 20) {
                accChallenge = true
                // The accompaniment counts as pending while the drum style at drumStyleCount has
                // noPattern false.
                if (!BackingTrack.drumStyles[BackingTrack.drumStyleCount].noPattern) {
                    result = true
                    AppUtils.log("Challenge 2")
                }
            }
            // Angklung needs sessionEnd of 7 or more and the bell lastSeenTime of 30 or more; both
            // mirror the progress texts in refreshProgress.
            if (Keyboard.sessionEnd >= 7) {
                angklungChallenge = true
                if (Instruments.instruments[Instruments.angklungIndex].hasCode) {
                    result = true
                    AppUtils.log("Challenge 3")
                }
            }

            if (Keyboard.lastSeenTime >= 30) {
                bellChallenge = true;
                if (Instruments.instruments[Instruments.bellIndex].hasCode) {
                    result = true;
                    AppUtils.log("Challenge 4");
                }
            }

            // The 10-minute reward is open when today is known (not -1) and differs from the
            // stored lastDay. Example: 12 minutes, lastDay 5, today 6 opens it, while lastDay 6 or
            // today -1 does not.
            if (Keyboard.dailyMinutes >= 10 && Keyboard.lastDay != Keyboard.today && Keyboard.today != -1) {
                daily10Claimed = true;
                result = true;
                AppUtils.log("Challenge 5");

                AppUtils.log("Minutes Played:" + Keyboard.dailyMinutes + " Lastday " + Keyboard.lastDay + " today: " + Keyboard.today);
            } else {
                AppUtils.log("No Challenge: Minutes Played:" + Keyboard.dailyMinutes + " Lastday " + Keyboard.lastDay + " today: " + Keyboard.today);
            }

            // The 30-minute reward compares lastDayAlt with today in the same way.
            if (Keyboard.dailyMinutes >= 30 && Keyboard.lastDayAlt != Keyboard.today) {
                daily30Claimed = true;
                result = true;
                AppUtils.log("Challenge 6");
            }

            // A day different from lastPlayedDay sets newDayChallenge but leaves result unchanged.
            if (Keyboard.lastPlayedDay != Keyboard.today && Keyboard.today != -1) {
                AppUtils.log("Achievements: Newdaychallenge is true because " + Keyboard.lastPlayedDay + " and " + Keyboard.today);
                newDayChallenge = true;
                AppUtils.log("Challenge 7");
            } else {
                AppUtils.log("Achievements: Newdaychallenge is false because " + Keyboard.lastPlayedDay + " and " + Keyboard.today);
            }

            return result
        }

        /**
         * Builds an HTML popup listing what a level unlocks: a header that depends on whether the
         * level is ahead, reached or above 100, the pitch bend wheel for level 7, lessons whose
         * progress equals the level, smiley images for that level, and a star badge.
         */
        fun showLevelDialog(context: Context, closelist: ArrayList<Runnable>, level: Int) {
            var message: String = "";
            // Levels up to 100 are either ahead of currentLevel or reached; anything above 100
            // gets the everything-unlocked header instead.
            if (level <= 100) {
                if (level > currentLevel()) {
                    message = "<b>In level " + (level) + " you will unlock:</b><br>";
                } else {
                    message = "<b>Congratulations! You have unlocked:</b><br>";
                }
            } else {
                message = "<b>Congratulations! For now, you have unlocked everything!</b><br>";
            }

            var message2: String = "";
            if (level == 7) {
                message2 = "<br><b>- the keyboard's pitch bend wheel!";
            }
            for (b2 in Lessons.lessons) {
                if (b2.progress == level && b2.category.code == "B") {
                    message2 += "<br><b>- a beginner lesson:</b> " + b2.title;
                }
                if (b2.progress == level && b2.category.code == "I") {
                    message2 += "<br><b>- an intermediate lesson:</b> " + b2.title;
                }
                if (b2.progress == level && b2.category.code == "A") {
                    message2 += "<br><b>- an advanced lesson:</b> " + b2.title;
                }
            }

            val l = LinearLayout(context)
            l.setGravity(Gravity.CENTER_VERTICAL)

            // Smileys of this level are counted while their images are added; the label goes in at
            // index 0 afterwards so it sits before the images, singular for one, plural for more,
            // none when there are none.
            var smileys = 0;
            for (b2 in Chat.Smiley.all()) {
                if (b2.level == level) {
                    smileys++;
                    val i = ImageView(context);
                    i.setImageResource(b2.imageRes);
                    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    l.addView(i, LinearLayout.LayoutParams(
                        Keyboard.percentOfHeight(18.0),
                        Keyboard.percentOfHeight(15.0)))
                }
            }
            if (smileys == 1) {
                l.addView(Keyboard.createTextView(context, "<b>- a new smiley:</b>", 3.0), 0);
            }
            if (smileys > 1) {
                l.addView(Keyboard.createTextView(context, "<b>- new smileys:</b>", 3.0), 0);
            }

            val p: Popup
            // At the player's own level the popup has only OK; for any other level it adds a
            // GetLevelPoints button whose runnable starts the payment flow.
            if (currentLevel() == level) {
                p = Popup(context, closelist, message + message2,
                    Keyboard.getStringResource(R.string.OK), Runnable { });
            } else {
                p = Popup(context, closelist, message + message2,
                    Keyboard.getStringResource(R.string.GetLevelPoints),
                    LevelUpDialogRunnable(context, closelist),
                    Keyboard.getStringResource(R.string.OK),
                    Runnable { });
            }
            p.messageLayout.addView(l);

            // The badge shows currentLevel(), the player's present level, not the level the dialog
            // describes.
            val container2: RelativeLayout = RelativeLayout(context);
            val star = ImageView(context);
            star.setImageResource(R.drawable.star);
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setLayoutParams(LinearLayout.LayoutParams(Keyboard.dpToPx(80f), Keyboard.dpToPx(80f)));
            container2.addView(star);
            val text = Keyboard.createScaledTextView(context, currentLevel().toString() + "", 30);
            text.setTextColor(Color.rgb(255, 255, 255));
            text.setGravity(Gravity.CENTER);
            val layoutParams = RelativeLayout.LayoutParams(
                Keyboard.dpToPx(80f), Keyboard.dpToPx(80f));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            container2.addView(text, layoutParams);
            p.addView(container2, 80, 80);
        }

        /**
         * Starts an AchievementsSyncThread with the given priority, credentials and callbacks and
         * returns at once; the callbacks are handed to that thread.
         */
        fun downloadAchievements(
            onsuccess: Runnable?,
            onfailure: Runnable?,
            priority: Int,
            username: String,
            password: String,
        ) {
            AppUtils.log("Fav: Downloading Achievements")
            val paramsThread: AchievementsSyncThread = AchievementsSyncThread(
                priority, username, password,
                onsuccess,
                onfailure
            )
            paramsThread.start()
        }

        /**
         * Level is the whole part of sqrt(rank / 3), at least 1, so level n starts at rank 3n²: 27
         * gives 3, 47 still 3, 48 gives 4, and ranks 0 to 11 give 1. A negative rank makes sqrt
         * NaN, Math.max keeps NaN, and toInt turns it into 0.
         */
        fun currentLevel(): Int {
            return Math.max(1.0, Math.sqrt((Keyboard.rank / 3.0f).toDouble())).toInt();
        }

        /**
         * Adds value to Keyboard.rank, opens a level dialog for each level crossed, and shows the
         * result on a progress bar: either the caller's three views (all must be non-null) with
         * maxAmount0 as full bar width, or a fresh overlay on the activity's root view. One flying
         * star per point moves from mid-screen to the level number, and the overlay fades in and
         * out. context must be an Activity.
         */
        fun animateLevelPoints(
            context: Context, closelist: ArrayList<Runnable>, value: Int,
            maxAmount0: Int, progress: ImageView?, prog: TextView?,
            progText: TextView?, startSound: Int
        ) {
            AppUtils.log("Room: Updating Level points by " + value);
            // With ads enabled it returns before touching rank, so nothing is added.
            if (Keyboard.isAdsEnabled) {
                return;
            }
            var maxAmount = maxAmount0;
            // The level before the addition is kept to know which levels were crossed.
            val bLevel: Int = currentLevel();
            Keyboard.rank = Keyboard.rank + value;
            // Newly reached levels are announced from the highest one down
            if (currentLevel() - bLevel >= 1) {
                for (i in currentLevel() downTo (bLevel + 1)) {
                    showLevelDialog(context, closelist, i);
                }
            }

            // Sizes are scaled by the shorter screen side: in portrait width and height are
            // swapped so height holds the smaller value.
            val displayMetrics = DisplayMetrics();
            val windowManager = (context as Activity).getWindowManager();
            windowManager.getDefaultDisplay()
                .getMetrics(displayMetrics);
            var height = displayMetrics.heightPixels;
            var width = displayMetrics.widthPixels;
            if (width < height) {
                AppUtils.log("Room: Hochkant!");
                width = displayMetrics.heightPixels;
                height = displayMetrics.widthPixels;
            }
            // Scale against a 1238-pixel reference; a 1080-pixel short side gives about 0.872,
            // making the bar 436 by 56 pixels.
            val scalefactor = 1.0f * height / 1238.0f;

            // The overlay and flying stars go on the first child of the content frame, the root
            // set by setContentView. It must be a ViewGroup, and the RelativeLayout rules below
            // only apply if it is a RelativeLayout.
            val container = (context as Activity).findViewById<View>(android.R.id.content);
            val rl = (container as ViewGroup).getChildAt(0) as ViewGroup;

            var prog0: ImageView;
            var prog0_1: TextView;
            var prog1: TextView;

            if (progress != null && progText != null && prog != null) {
                prog0 = progress;
                prog0_1 = prog;
                prog1 = progText;
            } else {
                // Any previous overlay is detached before a new one replaces it in progressLayout.
                if (progressLayout != null) (progressLayout!!.parent as? ViewGroup)?.removeView(progressLayout);
                progressLayout = RelativeLayout(context);
                val imgRemote = ImageView(context);
                imgRemote.setImageResource(R.drawable.greyprogress);
                val imageParams = RelativeLayout.LayoutParams(
                    (500 * 1 * scalefactor).toInt(),
                    (65 * 1 * scalefactor).toInt()
                );
                // A maxAmount of 0 means the full bar width, 500 scaled; an explicit value is
                // kept.
                maxAmount = if (maxAmount == 0) (500 * 1 * scalefactor).toInt() else maxAmount;
                // Right-to-left layouts swap the 80 and 20 side margins of the bar.
                if (CountryLookup.rightToLeft) {
                    imageParams.setMargins(
                        (20 * 1 * scalefactor).toInt(), 0,
                        (80 * 1 * scalefactor).toInt(), 0
                    );
                } else {
                    imageParams.setMargins(
                        (80 * 1 * scalefactor).toInt(), 0,
                        (20 * 1 * scalefactor).toInt(), 0
                    );
                }

                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Matrix scaling stretches the drawable to the full 500 by 65 size regardless of
                // the view's width; for the blue bar below this means narrowing the view crops the
                // image instead of squeezing it, so the bar fills from one end.
                imgRemote.setScaleType(ImageView.ScaleType.MATRIX);
                val imageMatrix: Matrix = imgRemote.getImageMatrix();
                val dHeight: Float =
                    (65 * 1 * scalefactor) / imgRemote.getDrawable().getIntrinsicHeight();
                val dWidth: Float =
                    (500 * 1 * scalefactor) / imgRemote.getDrawable().getIntrinsicWidth();
                imageMatrix.setScale(dWidth, dHeight);
                imgRemote.setImageMatrix(imageMatrix);
                progressLayout!!.addView(imgRemote, imageParams);
                prog0 = ImageView(context);
                prog0.setImageResource(R.drawable.blueprogress);

                // The blue bar starts one scaled pixel wide; its real width is set after the level
                // bounds are known.
                val param: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                    (1 * 1 * scalefactor).toInt(),
                    (65 * 1 * scalefactor).toInt()
                );
                if (CountryLookup.rightToLeft) {
                    param.setMargins(
                        (20 * 1 * scalefactor).toInt(), 0,
                        (80 * 1 * scalefactor).toInt(), 0
                    );
                } else {
                    param.setMargins(
                        (80 * 1 * scalefactor).toInt(), 0,
                        (20 * 1 * scalefactor).toInt(), 0
                    );
                }

                param.addRule(RelativeLayout.CENTER_VERTICAL);
                prog0.setScaleType(ImageView.ScaleType.MATRIX);
                val imageMatrix2: Matrix = prog0.getImageMatrix();
                val dHeight2: Float =
                    (65 * 1 * scalefactor) / prog0.getDrawable().getIntrinsicHeight();
                val dWidth2: Float =
                    (500 * 1 * scalefactor) / prog0.getDrawable().getIntrinsicWidth();
                imageMatrix2.setScale(dWidth2, dHeight2);
                prog0.setImageMatrix(imageMatrix2);

                progressLayout!!.addView(prog0, param);

                val imgRemote2 = ImageView(context);
                imgRemote2.setImageResource(R.drawable.star);
                imgRemote2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgRemote2.setLayoutParams(
                    LinearLayout.LayoutParams(
                        (130 * 1 * scalefactor).toInt(),
                        (130 * 1 * scalefactor).toInt()
                    )
                );
                progressLayout!!.addView(imgRemote2);
                // Level number drawn over the star image; both are 130 scaled pixels square.
                prog0_1 = Keyboard.createScaledTextView(context, "", 20);
                prog0_1.setTextColor(Color.rgb(255, 255, 255));
                prog0_1.setGravity(Gravity.CENTER);
                val layoutParams = RelativeLayout.LayoutParams(
                    (130 * 1 * scalefactor).toInt(),
                    (130 * 1 * scalefactor).toInt()
                );
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                progressLayout!!.addView(prog0_1, layoutParams);
                // Text across the bar that will show the points gained inside the level against
                // the level's span.
                prog1 = Keyboard.createScaledTextView(context, "", 15);
                prog1.setTextColor(Color.rgb(255, 255, 255));
                prog1.setGravity(Gravity.CENTER);
                val layoutParams2 = RelativeLayout.LayoutParams(
                    (500 * 1 * scalefactor).toInt(),
                    (130 * 1 * scalefactor).toInt()
                );
                layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
                progressLayout!!.addView(prog1, layoutParams2);


                val layoutParams1 = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams1.addRule(RelativeLayout.ALIGN_TOP);
                layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The overlay is added to the root, centred horizontally.
                rl.addView(progressLayout, layoutParams1);
            }
            // Bounds of the current level: the points where the level number changes
            val level = Math.max(1.0, Math.sqrt((Keyboard.rank / 3.0f).toDouble())).toInt();
            // Bounds are found by stepping: down from rank - 1 while the level stays the same,
            // then one back up, and up from rank + 1 until the level changes. Example rank 30:
            // level 3, the downward walk stops at 26 (level 2) and becomes 27, the upward walk
            // stops at 48 (level 4). For level 1 the downward walk stops at -1, whose NaN level is
            // 0, giving minimum 0.
            var levelMinimum = Keyboard.rank - 1;
            while (Math.max(1.0, Math.sqrt((levelMinimum / 3.0f).toDouble())).toInt() == level) {
                levelMinimum--;
            }
            levelMinimum++;

            var levelMaximum = Keyboard.rank + 1;
            while (Math.max(1.0, Math.sqrt((levelMaximum / 3.0f).toDouble())).toInt() == level) {
                levelMaximum++;
            }
            prog0_1.setText("" + level);
            // Example rank 30: the star shows 3 and the bar text 3/21.
            prog1.setText("" + (Keyboard.rank - levelMinimum) + "/" + (levelMaximum - levelMinimum));
            val rlp: RelativeLayout.LayoutParams = prog0.getLayoutParams() as RelativeLayout.LayoutParams
            // Bar width is the same fraction of maxAmount: with a 436-pixel bar and rank 30, 436 *
            // 3 / 21 = 62 pixels.
            rlp.width = (maxAmount * (Keyboard.rank - levelMinimum) / (levelMaximum - levelMinimum)).toInt();
            prog0.setLayoutParams(rlp);

            // One star per point; a value of 0 or below gives none.
            for (b in 0..<value) {
                val iv3 = ImageView(context);
                // Load the scaled image into the ImageView
                Keyboard.loadScaledImage(
                    context, iv3, R.drawable.star, (120 * 1 * scalefactor).toInt().toFloat(),
                    (120 * 1 * scalefactor).toInt().toFloat()
                );
                rl.addView(
                    iv3, RelativeLayout.LayoutParams(
                        (120 * 1 * scalefactor).toInt(),
                        (120 * 1 * scalefactor).toInt()
                    )
                );
                // Stars start at the screen centre taken from displayMetrics, not from the swapped
                // sizes.
                iv3.setX((displayMetrics.widthPixels / 2).toFloat());
                iv3.setY((displayMetrics.heightPixels / 2).toFloat());
                val loc2 = IntArray(2);
                prog0_1.getLocationOnScreen(loc2);
                // A zero screen position means the level number has not been laid out yet; the
                // star then aims at the top centre, height / 40 down.
                if (loc2[0] == 0)
                    loc2[0] = displayMetrics.widthPixels / 2;
                if (loc2[1] == 0)
                    loc2[1] = height / 40;

                // Start and end points each get a random offset of -50 to +49 pixels so the stars
                // spread out; all three animations run 1200 ms together.
                val animation1: ObjectAnimator = ObjectAnimator.ofFloat(
                    iv3, View.X, displayMetrics.widthPixels / 2.0f - 50 + (100.0 * Math.random()).toInt(),
                    loc2[0] - 50.0f + (100.0 * Math.random()).toInt()
                ).setDuration(1200);

                val animation2 = ObjectAnimator.ofFloat(
                    iv3, View.Y,
                    displayMetrics.heightPixels / 2.0f - 50 + (100 * Math.random()).toInt(),
                    loc2[1] - 50.0f + (100 * Math.random()).toInt()
                )
                    .setDuration(1200);

                val animation3: ObjectAnimator =
                    ObjectAnimator.ofFloat(iv3, View.ALPHA, 1.0f, 0.1f).setDuration(1200);

                val animatorSet = AnimatorSet();
                animatorSet.playTogether(animation1, animation2, animation3);
                animatorSet.start();
                // The listener takes the star out of the root once its animation ends, so stars do
                // not pile up.
                animatorSet.addListener(ImageRemoveListenerAlt(iv3));
            }

            // The counter goes up before the fade starts; the fade-in takes 600 ms and the
            // fade-out starts after 6000 ms, so the overlay stays about 7.2 seconds before the
            // clear listener runs. This runs whenever an overlay exists, also one left by an
            // earlier call when caller views were used.
            if (progressLayout != null) {
                levelAnimCount++;
                val animation3: ObjectAnimator =
                    ObjectAnimator.ofFloat(progressLayout, View.ALPHA, 0.0f, 1.0f)
                        .setDuration(600);
                val animation4: ObjectAnimator =
                    ObjectAnimator.ofFloat(progressLayout, View.ALPHA, 1.0f, 0.0f)
                        .setDuration(1200);
                animation4.setStartDelay(6000);
                val animatorSet = AnimatorSet();
                animatorSet.playTogether(animation3, animation4);
                animatorSet.start();
                animatorSet.addListener(RelativeLayoutClearListener());
            }
            // Sound plays only for a gain with a loaded id above 0; settings are saved for any
            // non-zero change, losses included.
            if (value > 0 && startSound > 0)
                SoundPlayer.play(startSound);
            if (value != 0) {
                Keyboard.saveSettings("");
            }
        }

        /**
         * Adds coins to Keyboard.score, shows the new total in the caller's text view or in a coin
         * overlay at the root's top right, and sends coin images from mid-screen to that total. As
         * in animateLevelPoints, context must be an Activity and the overlay fades out after about
         * 7.2 seconds.
         */
        fun animateCoins(
            context: Context,
            coins: Int,
            coinNumber: TextView?,
            coinSound: Int,
        ) {
            // With ads enabled it returns before the score changes.
            if (Keyboard.isAdsEnabled) {
                return;
            }
            Keyboard.score = Keyboard.score + coins;
            val displayMetrics = DisplayMetrics();
            val windowManager = (context as Activity).getWindowManager();
            windowManager.getDefaultDisplay()
                .getMetrics(displayMetrics);
            var height = displayMetrics.heightPixels;
            var width = displayMetrics.widthPixels;
            if (width < height) {
                AppUtils.log("Room: Hochkant!")
                width = displayMetrics.heightPixels;
                height = displayMetrics.widthPixels;
            }
            val scalefactor = 1.0f * height / 1238.0f;

            val container = (context as Activity).findViewById<View>(android.R.id.content)
            val rl = (container as ViewGroup).getChildAt(0) as ViewGroup;

            var coinNumber1: TextView;
            if (coinNumber != null) {
                coinNumber1 = coinNumber;
            } else {
                // As with the level overlay, an older coin overlay is detached before a new one
                // replaces it.
                if (coinLayout != null) (coinLayout!!.parent as? ViewGroup)?.removeView(coinLayout)
                coinLayout = LinearLayout(context)
                (coinLayout)!!.setPadding(
                    (20 * 1 * scalefactor).toInt(), (32 * 1 * scalefactor).toInt(),
                    (20 * 1 * scalefactor).toInt(), (20 * 1 * scalefactor).toInt()
                )

                val img = ImageView(context);
                img.setImageResource(R.drawable.coin);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setLayoutParams(
                    LinearLayout.LayoutParams(
                        (90 * 1 * scalefactor).toInt(),
                        (90 * 1 * scalefactor).toInt()
                    )
                );

                (coinLayout)!!.addView(img);
                coinNumber1 = TextView(context);
                coinNumber1.setTypeface(Keyboard.regularFont);
                // Text size is in raw pixels, 90 scaled, matching the 90-pixel coin image.
                coinNumber1.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, (1 * scalefactor * 90)
                );
                coinNumber1.setTextColor(Color.rgb(250, 250, 250));
                coinNumber1.setGravity(Gravity.CENTER);
                coinNumber1.setPadding((12 * 1 * scalefactor).toInt(), 0, 0, 0);
                coinNumber1.setSingleLine(true);
                (coinLayout)!!.addView(coinNumber1);

                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rl.addView(coinLayout, layoutParams);
            }

            // The total shown already includes the added coins.
            coinNumber1.setText("" + Keyboard.score);

            // One flying coin per started ten, at most 25: 60 coins give 6, 100 give 10, 1 gives
            // 1, 300 give 25, and 0 gives none.
            var coinAmount = Math.min(25, (coins + 9) / 10);
            for (b in 0..<coinAmount) {
                val iv3 = ImageView(context)
                // Load the scaled image into the ImageView
                Keyboard.loadScaledImage(
                    context, iv3, R.drawable.coin, (90 * 1 * scalefactor).toInt().toFloat(),
                    (90 * 1 * scalefactor).toInt().toFloat()
                );
                rl.addView(
                    iv3, RelativeLayout.LayoutParams(
                        (90 * 1 * scalefactor).toInt(),
                        (90 * 1 * scalefactor).toInt()
                    )
                )
                iv3.setX((displayMetrics.widthPixels / 2).toFloat());
                iv3.setY((displayMetrics.heightPixels / 2).toFloat());
                val loc2 = IntArray(2);
                coinNumber1.getLocationOnScreen(loc2);
                if (loc2[0] == 0)
                    // Fallback target when the total has no screen position yet: 33/40 of the
                    // screen width, near the top-right corner where the overlay sits, and height /
                    // 40 down.
                    loc2[0] = 33 * displayMetrics.widthPixels / 40;
                if (loc2[1] == 0)
                    loc2[1] = height / 40;

                val animation1: ObjectAnimator = ObjectAnimator.ofFloat(
                    iv3, View.X, (displayMetrics.widthPixels / 2).toFloat() - 50 + (100.0 * Math.random()).toInt(),
                    loc2[0] - 50.0f + (100.0 * Math.random()).toInt()
                ).setDuration(1200);

                val animation2: ObjectAnimator = ObjectAnimator.ofFloat(
                    iv3, View.Y,
                    (displayMetrics.heightPixels / 2).toFloat() - 50 + (100 * Math.random()).toInt(),
                    loc2[1] - 50.0f + (100 * Math.random()).toInt()
                )
                    .setDuration(1200);

                val animation3: ObjectAnimator =
                    ObjectAnimator.ofFloat(iv3, View.ALPHA, 1.0f, 0.1f).setDuration(1200);

                val animatorSet = AnimatorSet();
                animatorSet.playTogether(animation1, animation2, animation3);
                animatorSet.start();
                // Each coin removes itself from the root when its animation ends.
                animatorSet.addListener(ImageRemoveListener(iv3));
            }

            // Same counter and fade timing as the level overlay; LinearLayoutClearListener removes
            // the coin overlay after the last fade.
            if (coinLayout != null) {
                coinAnimCount++
                val animation3: ObjectAnimator =
                    ObjectAnimator.ofFloat(coinLayout, View.ALPHA, 0.0f, 1.0f).setDuration(600);
                val animation4: ObjectAnimator =
                    ObjectAnimator.ofFloat(coinLayout, View.ALPHA, 1.0f, 0.0f).setDuration(
                        1200
                    );
                animation4.setStartDelay(6000);
                val animatorSet = AnimatorSet();
                animatorSet.playTogether(animation3, animation4);
                animatorSet.start();
                animatorSet.addListener(LinearLayoutClearListener());
            }
            // Settings are saved on every call that gets past the ads check, even for 0 coins.
            if (coins > 0 && coinSound > 0)
                SoundPlayer.play(coinSound);
            Keyboard.saveSettings("")
        }

        /**
         * Hands all reward-animation arguments to a new DailyRewardThread, with the fixed values
         * 30 and 10 first, starts it and returns at once; onfinish is passed along to that thread.
         */
        fun runCoinAnimation(
            context: Context,
            closelist: ArrayList<Runnable>,
            points: Int,
            gold: Int,
            onfinish: Runnable,
            goldamount: TextView,
            maxAmount: Int,
            levelblue: ImageView,
            levelnr: TextView,
            levelpoints: TextView,
        ) {
            val thread: Thread = DailyRewardThread(
                30, 10, context, closelist, goldamount,
                gold, maxAmount, levelblue, levelnr, levelpoints, points, onfinish
            );
            thread.start();
        }
    }


    /**
     * Runnable behind the GetLevelPoints button of showLevelDialog; it starts Keyboard's payment
     * flow for the stored context.
     */
    class LevelUpDialogRunnable(private val context: Context,
                                private val closelist: ArrayList<Runnable>) :
            Runnable {
        override fun run() {
            Keyboard.startPayment(context);
        }
    }

    /**
     * Ends the level overlay's fade: while other fades are counted it only decrements; the last
     * one detaches progressLayout, clears it and resets the counter. Example: two calls within 7
     * seconds raise the count to 2; the first end lowers it to 1 and the second removes the
     * overlay.
     */
    class RelativeLayoutClearListener : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            if (Achievements.levelAnimCount > 1) {
                Achievements.levelAnimCount--
            } else {
                if (Achievements.progressLayout != null) (Achievements.
                progressLayout!!.parent as ViewGroup)
                    .removeView(Achievements.progressLayout)
                Achievements.progressLayout = null
                Achievements.levelAnimCount = 0
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Removes a finished flying coin from its parent; the image must still be attached, since the
     * parent is cast to ViewGroup.
     */
    class ImageRemoveListener(private val imageView: ImageView) : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            (imageView.getParent() as ViewGroup).removeView(imageView);
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Counterpart of RelativeLayoutClearListener for coinLayout and coinAnimCount.
     */
    class LinearLayoutClearListener : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            if (Achievements.coinAnimCount > 1) {
                Achievements.coinAnimCount--
            } else {
                if (Achievements.coinLayout != null) (Achievements
                    .coinLayout!!.getParent() as ViewGroup)
                    .removeView(Achievements.coinLayout);
                Achievements.coinLayout = null
                Achievements.coinAnimCount = 0
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Same removal as ImageRemoveListener, used for the flying stars of animateLevelPoints.
     */
    class ImageRemoveListenerAlt(private val imageView: ImageView) : Animator.AnimatorListener {

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            (imageView.getParent() as ViewGroup).removeView(imageView);
        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

}
