package org.obvibex.keyboard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util.AppUtils
import app.util.Popup
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.util.Calendar

/**
 * Logic of the Room hub screen; all of it sits in the companion, and Room forwards its lifecycle
 * here. Room objects are placed on a picture 1238 units high, scaled to the screen height.
 */
class Room2 {
    companion object {
        // Slots of the room objects in tipAnimators; CHAT is the chat hint's slot in shownTips.
        private const val RADIO = 0
        private const val STUDIO = 1
        private const val LESSONS = 2
        private const val ACHIEVEMENTS = 3
        private const val KEYBOARD = 4
        private const val SHOP = 5
        private const val CHEST = 6
        private const val POSTER = 7
        private const val CHAT = 8

        /** Back stack: Back runs the last task; popups and overlays register their close here. */
        val pendingTasks = ArrayList<Runnable>()

        /** Tutorial step: 2 to 9 while the tutorial runs, 10 once it is done, 0 before it starts. */
        var tutorialStep = 0
        val shownTips = BooleanArray(10)
        val tipAnimators = arrayOfNulls<AnimatorSet>(10)
        var isRoomLocked = false
        var firstRun = false
        var introShown = false
        var chartRefreshPending = false
        var lastSyncTime = 0L

        /** Chat poll interval; it grows by ChatPollRunnable up to sessionMaxMs. */
        var updateIntervalMs = 10000
        val sessionMaxMs = 60000
        var stepCounter = 0
        var newsBoardState = 0
        val defaultDelay = 1000

        /** Width of the level bar in room units. */
        val baseWidth = 500
        val scaledBaseWidth: Int
            get() = (baseWidth * scale).toInt()

        var levelSound = 0
        var pointsSound = 0
        var coinsSound = 0

        var chartPanel: ChartsPanel? = null
        var roomImage: ImageView? = null
        var newsBoard: LinearLayout? = null
        var newsBoardFrame: ScrollView? = null
        var blueProgressBar: ImageView? = null
        var levelText: TextView? = null
        var pointsText: TextView? = null
        val letters = ArrayList<View>()
        val loveLetters = ArrayList<View>()
        val glitterSets = ArrayList<AnimatorSet>()
        // Animation groups that AnimationFinisher ends on pause; the room runs none of them.
        val chartSets: ArrayList<AnimatorSet>? = null
        val sparkleSetsA: ArrayList<AnimatorSet>? = null
        val sparkleSetsB: ArrayList<AnimatorSet>? = null
        var pulseSets: ArrayList<AnimatorSet?>? = null

        private val objects = arrayOfNulls<View>(10)
        val radioView: View?
            get() = objects[RADIO]
        val filmPoster: View?
            get() = objects[POSTER]
        private lateinit var handler: Handler
        /** The hub whose scene the room views belong to; replies from the network may come back after another screen is current. */
        private lateinit var hub: Activity

        private val scale: Float
            get() = Keyboard.screenHeight / 1238f

        private val tutorialTexts = intArrayOf(
            R.string.RoomTutorial2, R.string.RoomTutorial3, R.string.RoomTutorial4, R.string.RoomTutorial5,
            R.string.RoomTutorial6, R.string.RoomTutorial7, R.string.RoomTutorial8, R.string.RoomTutorial9
        )

        /**
         * Builds the room: its picture, the room objects with the tasks they open, the level bar
         * and the news board. On the first start (no privacy consent yet) it queues the tutorial
         * and, above it, the consent dialog.
         */
        fun onCreateRoom(activity: Activity, handler: Handler) {
            Keyboard.activity = activity
            hub = activity
            this.handler = handler
            activity.setContentView(R.layout.activity_room)
            pendingTasks.clear()
            letters.clear()
            loveLetters.clear()
            val image = ImageView(activity)
            image.scaleType = ImageView.ScaleType.FIT_XY
            activity.findViewById<RelativeLayout>(R.id.room)!!.addView(image, RelativeLayout.LayoutParams(-1, -1))
            roomImage = image

            objects[RADIO] = addRoomView(R.drawable.roomradio, 720, 160, 220, 180, RoomDisplayRunnable)
            objects[POSTER] = addRoomView(R.drawable.roomposter, 1700, 80, 240, 340, RoomStopRunnable)
            objects[LESSONS] = addRoomView(R.drawable.roombook, 60, 600, 260, 200, OpenLessonsTask)
            objects[KEYBOARD] = addRoomView(R.drawable.roomkeyboard, 380, 620, 620, 260, OpenMainActivityRunnable(activity))
            objects[STUDIO] = addRoomView(R.drawable.roomstudio, 1060, 640, 360, 240, RankRefreshRunnable)
            objects[ACHIEVEMENTS] = addRoomView(R.drawable.roomtrophy, 1460, 620, 200, 260, OpenAchievementsTask)
            objects[SHOP] = addRoomView(R.drawable.roomshop, 1700, 600, 260, 300, OpenShopRunnable)
            objects[CHEST] = addRoomView(R.drawable.roomchest, 40, 900, 300, 240, OpenAchievementsAltTask)

            // Level bar: grey track, blue progress, star with the level, points over the track.
            (addRoomView(R.drawable.greyprogress, 120, 52, baseWidth, 65) as ImageView).scaleType = ImageView.ScaleType.FIT_XY
            val progress = addRoomView(R.drawable.blueprogress, 120, 52, 1, 65) as ImageView
            progress.scaleType = ImageView.ScaleType.FIT_XY
            blueProgressBar = progress
            addRoomView(R.drawable.star, 40, 20, 130, 130).setOnClickListener(AchievementClickListener(activity))
            levelText = addRoomText(40, 20, 130, 130, 20)
            pointsText = addRoomText(120, 20, baseWidth, 130, 15)

            val board = LinearLayout(activity)
            board.orientation = LinearLayout.VERTICAL
            val frame = ScrollView(activity)
            frame.setBackgroundResource(R.drawable.pinnwand)
            frame.addView(board)
            place(frame, 1100, 60, 560, 520)
            newsBoard = board
            newsBoardFrame = frame

            chartPanel = ChartsPanel(activity, null, null, pendingTasks, null, null)
            glitterSets.clear()
            glitterSets.add(pulse(filmPoster!!))
            glitterSets[0].addListener(AnimationChainListener(filmPoster, glitterSets[0]))
            Keyboard.runInBackground(SoundPreloadTask(activity))
            if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
                handler.postDelayed(PlayChristmasCarolsTask, defaultDelay.toLong())
            }
            if (Keyboard.streakDays == 0) {
                handler.post(ShowDialogTask(activity))
                handler.post(PrivacyPolicyDialogTask)
            }
        }

        /**
         * Unlocks the room, restores what leaving it released, and starts the room's jobs: news,
         * letters, the chat poll, poster and love letters, and the chest.
         */
        fun onResumeRoom(handler: Handler) {
            isRoomLocked = false
            Keyboard.appVisible = true
            lastSyncTime = AppUtils.uptime()
            updateIntervalMs = 10000
            roomImage!!.setImageResource(R.drawable.roomwall)
            Keyboard.activity.findViewById<View>(R.id.RoomLayout)!!.visibility = View.VISIBLE
            refreshLevelDisplay()
            NewsFetchThread().start()
            FriendsLoaderThread().start()
            // Drops what this handler still holds from the last visit, so only one chat poll runs.
            handler.removeCallbacksAndMessages(null)
            handler.post(HandlerPostRunnable(handler))
            handler.postDelayed(StartRoomRunnable, defaultDelay.toLong())
            // The account's likes are fetched again; the letters are laid out anew once they are in.
            if (Keyboard.lastAdTime > 0) Keyboard.refreshAndRun(Keyboard.activity, pendingTasks, StartRoomRunnable)
            triggerBounceChest()
            if (chartRefreshPending) {
                chartRefreshPending = false
                showCharts()
            }
            if (isTutorialActive()) showTutorial(tutorialStep, Keyboard.activity)
        }

        /**
         * Places an image on the room at (x, y) with the given size, in room units. A click runs
         * onClick, after removing the view when removeOnClick is set; tilted turns it slightly.
         */
        fun addRoomView(
            drawable: Int, x: Int, y: Int, width: Int, height: Int,
            onClick: Runnable? = null, removeOnClick: Boolean = false, tilted: Boolean = false
        ): View {
            val view = ImageView(hub)
            view.setImageResource(drawable)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            place(view, x, y, width, height)
            if (onClick != null) view.setOnClickListener(RoomViewRemoveListener(removeOnClick, view, onClick))
            if (tilted) view.rotation = (x + y) % 21 - 10f
            return view
        }

        private fun addRoomText(x: Int, y: Int, width: Int, height: Int, size: Int): TextView {
            val text = Keyboard.createScaledTextView(hub, "", size)
            text.setTextColor(Color.WHITE)
            text.gravity = Gravity.CENTER
            place(text, x, y, width, height)
            return text
        }

        private fun place(view: View, x: Int, y: Int, width: Int, height: Int) {
            val params = RelativeLayout.LayoutParams((width * scale).toInt(), (height * scale).toInt())
            params.leftMargin = (x * scale).toInt()
            params.topMargin = (y * scale).toInt()
            hub.findViewById<ViewGroup>(R.id.room)!!.addView(view, params)
        }

        /** One grow-and-shrink of view, used for pointers and the poster's glitter. */
        private fun pulse(view: View): AnimatorSet {
            val set = AnimatorSet()
            set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.15f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.15f, 1f)
            )
            set.duration = 800
            return set
        }

        private fun start(activity: Class<*>) {
            Keyboard.activity.startActivity(Intent(Keyboard.activity, activity))
        }

        fun isTutorialActive(): Boolean = tutorialStep in 2..9

        /** The tutorial's own step advances to the next; any other active step blocks the action. */
        private fun tutorialAllows(step: Int): Boolean {
            if (tutorialStep == step) tutorialStep = step + 1 else if (isTutorialActive()) return false
            return true
        }

        /**
         * Shows the hint of a tutorial step. Steps 2, 3, 4, 6 and 9 point at the object that moves
         * the tutorial on; the OK of steps 5, 7 and 8 moves it on.
         */
        fun showTutorial(step: Int, context: Context) {
            tutorialStep = step
            val next = when (step) {
                5 -> ActivityCheckRunnable(Keyboard.activity)
                7 -> Runnable { showTutorial(8, context) }
                8 -> ShowShopRunnable(Keyboard.activity)
                else -> Runnable { }
            }
            Popup(context, pendingTasks, Keyboard.getStringResource(tutorialTexts[step - 2]), Keyboard.getStringResource(R.string.OK), next)
            val slot = when (step) {
                2 -> KEYBOARD
                3 -> LESSONS
                4 -> ACHIEVEMENTS
                6 -> STUDIO
                9 -> SHOP
                else -> return
            }
            val set = pulse(objects[slot]!!)
            set.addListener(
                when (step) {
                    2 -> Phase2RestartListener(set)
                    3 -> Phase3RestartListener(set)
                    4 -> Phase4RestartListener(set)
                    6 -> Phase6RestartListener(set)
                    else -> Phase9RestartListener(set)
                }
            )
            tipAnimators[slot] = set
            set.start()
        }

        fun openLessons() {
            if (tutorialAllows(3)) start(Lessons::class.java)
        }

        fun openAchievements() {
            if (tutorialAllows(4)) start(Achievements::class.java)
        }

        fun triggerOpenStudio() {
            if (tutorialAllows(6)) start(Studio::class.java)
        }

        /** Opens the charts overlay on its overview; the radio pulses while a chart song plays. */
        fun showCharts() {
            if (isTutorialActive()) return
            chartPanel!!.openCharts(false, ChartsPanel.MODE_OVERVIEW, false)
            stepCounter = 0
            handler.post(RadioScaleAnimateTask(handler))
        }

        /** Opens the private messages; the first time, a hint comes first. */
        fun showChatDialog() {
            if (!shownTips[CHAT]) {
                RoomPauseRunnable.run()
                return
            }
            Chat.privateMode = true
            start(Chat::class.java)
        }

        fun openChatTutorial() {
            shownTips[CHAT] = true
            Popup(
                Keyboard.activity, pendingTasks, Keyboard.getStringResource(R.string.RoomChatTip),
                Keyboard.getStringResource(R.string.OK), FriendsLoaderThread.FriendsUpdateRunnable.ReloadChatRunnable
            )
        }

        fun collectLikes(count: Int) {
            CollectLikesRunnable(count, Keyboard.activity, scale).run()
        }

        /** Hands the news reply to the UI thread: a two-line reply is a message, no news a to-do list. */
        fun handleNewsResponse(response: List<String>, container: LinearLayout?, scroll: ScrollView?, full: Boolean) {
            val count = response.firstOrNull()?.toIntOrNull() ?: 0
            Keyboard.activity.runOnUiThread(
                if (response.size == 2) ListHeaderTask(response.toMutableList(), container)
                else if (count == 0 && !full) TodoListTask(container)
                else NewsListTask(full, count, container, response, scroll)
            )
        }

        fun scheduleRefreshFor(handler: Handler) {
            handler.postDelayed(ChatPollRunnable(handler), updateIntervalMs.toLong())
        }

        fun refreshLevelDisplay() {
            Achievements.animateLevelPoints(Keyboard.activity, pendingTasks, 0, scaledBaseWidth, blueProgressBar, levelText, pointsText, levelSound)
        }

        /** Starts the chest's bouncing, which goes on while a reward waits. */
        fun triggerBounceChest() {
            val chest = objects[CHEST] ?: return
            chest.removeCallbacks(BounceChestTask)
            chest.postDelayed(BounceChestTask, defaultDelay.toLong())
        }

        fun bounceChest() {
            val chest = objects[CHEST] ?: return
            if (isRoomLocked || !Achievements.checkChallenges()) return
            ObjectAnimator.ofFloat(chest, View.TRANSLATION_Y, 0f, -40 * scale, 0f).setDuration(500).start()
            chest.postDelayed(BounceChestTask, 3000)
        }

        /** Shows or hides the poster, and lays out the love letters for uncollected likes. */
        fun showMagicPoster() {
            PosterAnimationTask(Keyboard.activity).run()
        }

        /** The poster shows while chartCount and cursorIndex differ. */
        fun updatePoster() {
            (if (Keyboard.chartCount == Keyboard.cursorIndex) HidePosterTask else ShowPosterTask).run()
        }

        fun showWatchMoviePrompt() {
            Popup(
                Keyboard.activity, pendingTasks, Keyboard.getStringResource(R.string.RoomWatchMovie),
                Keyboard.getStringResource(R.string.Yes), LoadingCheckRunnable,
                Keyboard.getStringResource(R.string.No), Runnable { }
            )
        }

        fun toggleOrientation() {
            val activity = Keyboard.activity
            activity.requestedOrientation =
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        fun loadSounds(context: Context) {
            SoundPreloadTask(context).run()
        }

        /** One of the room's sounds at random, each time the room gets the focus. */
        fun playRandomJingle() {
            SoundPlayer.play(intArrayOf(levelSound, pointsSound, coinsSound).random())
        }

        /** In December the radio plays the Jingle Bells lesson. */
        fun playChristmasCarols() {
            val radio = ChartsPanel.players[0]
            radio.loadFromFile(Keyboard.activity, "", R.raw.lessonjingle)
            radio.startPlayback(null, null, false, null)
        }
    }
}
