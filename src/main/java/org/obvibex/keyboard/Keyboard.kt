package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import org.obvibex.keyboardpro.R
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The app's shared state: the account, the settings and counters kept across starts, the screen
 * metrics, and the helpers that every screen uses to build its views.
 */
class Keyboard {
    enum class NotationMode { NONE, CONLY, ALL, DOREMI, SAREGA }

    /** One row of the charts overview: its place (code), its chart category (count) and its region or user id (country). */
    class CountryInfo(var code: Int, var count: Int, var country: String)

    companion object {
        lateinit var activity: Activity
        lateinit var appContext: Context
        var micEnabled = false
        var networkOnline = true
        var appVisible = false

        // The account. Several values keep the names most of their callers use for them.
        /** The key of this install (user). */
        var deviceSerial = ""
        /** The account's user name. */
        var lastSongTitle = ""
        /** The account's accountEmail, the input of its hashes. */
        var accountEmail = ""
        var passwordHash = ""
        /** The account's id on the server (cid). */
        var lastAdTime = 0L
        var emailAddress = ""
        /** The consent to the privacy notice: 0 before it, then the scope of the account data sent. */
        var streakDays = 0

        // Counters that the statistics, the achievements and the rewards read.
        /** Unlock codes the challenges stored, by index in Instruments.instruments; "" for none. */
        var keyLabels = Array(128) { "" }
        /** Unlock codes the challenges stored, by index in BackingTrack.drumStyles; "" for none. */
        var keyValues = Array(32) { "" }
        var lessonCount = 0

        /** Notes played (ns). */
        var subscriptionTime = 0
        /** Days played (dp). */
        var sessionEnd = 0
        /** Minutes played in all. */
        var lastSeenTime = 0
        var dailyMinutes = 0.0
        var today = -1
        var lastDay = -1
        var lastDayAlt = -1
        var lastPlayedDay = -1
        /** Gold; rank holds the level points. */
        var score = 0
        var rank = 0L
        var guitarPlayTime = 0L
        var guitarStartTime = 0L
        var accPlayTime = 0L
        var accStartTime = 0L
        var backingRunning = false
        var keyboardStat = 0
        var chatStat = 0
        var roomStat = 0
        var lessonsFinished = 0
        var rateState = 0
        var isAdsEnabled = false
        /** The hub's poster hides while these two are equal. */
        var chartCount = 0
        var cursorIndex = 0
        var cacheSize = 0

        /** Whether the user accepted sending usage data, events and notifications. */
        val isUsageData: Boolean
            get() = streakDays != 0

        // Settings.
        /** Plays every note; started by initLogic with sounds. */
        val soundThread = SoundThread()
        /** The number of keys shown. */
        var keyCount = 22
        /** The key offset: key i plays pitch i - scrollSpeed. */
        var scrollSpeed = -5
        /** The keyboard type: 1 piano, 2 five keys per octave, 3 seven equal keys per octave. */
        var mshiftMode = 1
        var selectedInstrumentIndex = 1
        var dualInstrumentIndex = 2
        var splitInstrumentIndex = 2
        /** Dual mode: the dual instrument plays along. */
        var isSoundEnabled = false
        /** Split mode: keys up to the split key chordType play the split instrument. */
        var hasFocus = false
        var chordType = -1
        /** The pitch bend wheel is shown. */
        var isSoundsLoaded = false
        var sustainEnabled = false
        /**
         * The effects' modes, off at 0 or below: the fade in and the echo are 1 while on, the
         * rotation and vibration their style (1-3, 1-4) while on and its negative while off.
         */
        var fadeIn = -1
        var echoLevel = -1
        var rotoLevel = -1
        var vibraLevel = -1
        /** The effects' strengths, 0-100 with 50 as normal: fade in, echo, rotation, vibration. */
        var sampleRate = 50
        var sustainLevel = 50
        var orientation = 50
        var keyHeight = 50
        /** The drum and the bass style, indexes of BackingTrack's styles. */
        var backingStyleDrum = 1
        var transposeSteps = 1
        /** The volumes (0-1): the keys, the keys right of the split, the drums, the bass. */
        var keyAlpha = 0.8f
        var keyScalePressed = 0.8f
        var keyAlphaPressed = 0.8f
        var keyScale = 0.8f
        var countdownDisabled = false
        /** The running lesson: the notes it expects, and how far they were played. */
        var purchaseList = ArrayList<Recorder.Event>()
        var soundIndex = 0
        // Values their callers keep, which no other code sets or reads yet.
        var maxSuggestions = 0
        var currentSound = ""
        var pendingRunnable: Runnable? = null
        var networkError = false
        var isTapToPlay = false
        var isShowNotes = false
        var volumeLevel = 0
        var sessionKey = 0
        var notationMode = NotationMode.ALL
        var pitchBendStrength = 2
        var maxCount = 0
        var autoCapitalize = true
        var biggerBlackKeys = 0
        var biggerWhiteKeys = 0
        var loopMode = false
        var softKeys = false
        var silentStart = 0
        var autoRepeat = false
        var bpm = 120
        var orientationFlipped = 0
        var playAlongSong = 0
        var studioSong = ""
        var lastResumeTime = 0L
        var metronomeSound1 = 0
        var metronomeSound2 = 0

        var screenWidth = 0
        var screenHeight = 0
        var regularFont: Typeface = Typeface.DEFAULT
        var boldFont: Typeface = Typeface.DEFAULT_BOLD
        /** The rows of the charts overview, built once by the charts panel. */
        val chartCategories = ArrayList<CountryInfo>()
        /** Chart songs played or rated here; the Recommended chart leaves them out. */
        val listened = ArrayList<Int>()
        /** The newest song id seen in the Subscriptions chart. */
        var lastAboId = 0
        /** Likes given in the charts; the rate-the-app prompt comes at the 15th and the 100th. */
        var songsLiked = 0
        /** The colour of the user's name in chart comments: packed RGB, or -1 for the colour of the rank. */
        var nameColor = -1
        /** Set while the app closes: chart lists that arrive then leave the views alone. */
        var isQuitting = false
        /** Whether chart songs and recordings are offered as MP3 (the charts' download button, the keyboard's MP3 row). */
        var isHapticsEnabled = true

        /**
         * The chart list of a category (topcharts, classics, trending, weekcharts, newcomer, filter, user, abos,
         * theirfavorites, recommended, genre or a year; "song" for one song), for a country code or "all" and a
         * query (search text, user id, country or song id): 12 lines per song, none when the server can't be reached.
         */
        fun loadChartList(type: String, count: Int, country: String, query: String): ArrayList<String> {
            val lines = ArrayList<String>()
            try {
                val request = HttpRequest("https://charts.example/keyboard/chartlist153326123.php", "UTF-8")
                request.addHeaderField("User-Agent", "Music Keyboard")
                request.addFormField("user", deviceSerial)
                request.addFormField("cid", "" + lastAdTime)
                request.addFormField("npw", AccountManager2.hashPasswordForId(lastAdTime, accountEmail))
                request.addFormField("ver", "278")
                request.addFormField("lang", countryCode())
                request.addFormField("type", type)
                request.addFormField("count", "" + count)
                request.addFormField("country", country)
                request.addFormField("query", query)
                lines.addAll(request.finish())
            } catch (e: IOException) {
                AppUtils.log("Chart list $type: " + e.message)
            }
            return lines
        }

        /** Shows the cover of chart song songId in view, from the cache or the server; fallback where there is none. */
        fun loadSongCover(context: Context, backStack: ArrayList<Runnable>, view: ImageView?, songId: Int, size: Number, fallback: Int) {
            ChartCoverLoaderThread(context, songId.toLong(), view, size.toDouble(), backStack, fallback).start()
        }

        /** Shows the profile picture of user chatId in view, from the cache or the server; fallback where there is none. */
        fun loadUserImage(context: Context, backStack: ArrayList<Runnable>, view: ImageView?, chatId: Int, size: Number, fallback: Int) {
            ProfilePictureLoaderThread(context, chatId.toLong(), view, size.toDouble(), backStack, fallback).start()
        }

        private var playMillis = 0L
        private var dailyMillis = 0L
        private var lastPlayUpdate = 0L
        private val background = Executors.newSingleThreadExecutor()

        /** The chat room shown (index into Chat's rooms). */
        var kount = 0
        /** Keep the screen on while the chat is open. */
        var hapticFeedback = false
        /** The time of the newest chat line seen. */
        var lastSlot = 0L
        /** Set once the hint on reporting a line by a long press was shown. */
        var chatDelay = 0
        var chatMaxMessages = 0
        var decayTime = 0
        /** The artist and artist id of a song opened from a link in the chat. */
        var artistName = ""
        var currentChatId = 0L
        /** The id of the newest chart news the background service notified of. */
        var lastNewsId = ""

        /** Fetches the account's level points and likes from the server again, then runs callback. */
        fun refreshAndRun(context: Context, list: ArrayList<*>, callback: Runnable?) {
            Achievements.downloadAchievements(callback, null, lastAdTime.toInt(), lastSongTitle, accountEmail)
        }

        fun refresh(context: Context, list: ArrayList<*>) = refreshAndRun(context, list, null)

        /** The last lines of a chat room (or of a private chat with query = the friend's id). */
        fun loadChatLines(type: String, count: Int, room: String, query: String): ArrayList<String> {
            val lines = ArrayList<String>()
            try {
                val request = HttpRequest("https://musicapp.example/keyboard/chatreceive153326123.php", "UTF-8")
                request.addHeaderField("User-Agent", "Music Keyboard")
                request.addFormField("user", deviceSerial)
                request.addFormField("n", lastSongTitle)
                request.addFormField("cid", "" + lastAdTime)
                request.addFormField("pw", AccountManager2.hashPassword(lastSongTitle, accountEmail))
                request.addFormField("npw", AccountManager2.hashPasswordForId(lastAdTime, accountEmail))
                request.addFormField("ver", "278")
                request.addFormField("type", type)
                request.addFormField("count", "" + count)
                request.addFormField("room", room)
                request.addFormField("q", query)
                lines.addAll(request.finish())
            } catch (e: IOException) {
                AppUtils.log("Chat lines of $room: " + e.message)
            }
            return lines
        }

        /** The key media files in the chat are stored with. */
        fun fileKey(): ByteArray = (deviceSerial.length.toString() + "MusicKeyboardMedia").toByteArray()

        /** Copies a chat media file, XOR-ed with the key; the same call turns it back. */
        fun cryptFile(context: Context, from: String, to: String, key: ByteArray) {
            val data = File(from).readBytes()
            for (i in data.indices) data[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
            File(to).writeBytes(data)
        }

        /** The privacy notice shown before the first start and from Settings. */
        val collectionNotice: String
            get() = getStringResource(R.string.PrivacyNotice)

        fun getStringResource(id: Int): String = appContext.getString(id)

        fun dpToPx(dp: Number): Int =
            (dp.toFloat() * appContext.resources.displayMetrics.density + 0.5f).toInt()

        fun percentOfHeight(percent: Number): Int = (screenHeight * percent.toDouble() / 100.0).toInt()

        fun percentOfWidth(percent: Number): Int = (screenWidth * percent.toDouble() / 100.0).toInt()

        fun computeBalancedSize(size: Double): Int = percentOfHeight(size / 2.0)

        @JvmOverloads
        fun createTextView(context: Context, text: CharSequence, size: Number? = null): TextView {
            val view = TextView(context)
            view.text = Html.fromHtml(text.toString())
            view.setTextColor(Color.BLACK)
            view.typeface = regularFont
            if (size != null) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * size.toFloat() / 200f)
            return view
        }

        /** A text view whose text size is the given share of the screen height, in half percent. */
        @JvmOverloads
        fun createScaledTextView(context: Context, text: CharSequence, size: Number = 4.0): TextView = createTextView(context, text, size)

        fun createRowLayout(context: Context): LinearLayout {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            return row
        }

        fun buildNoticeView(context: Context, notice: String): View = createScaledTextView(context, notice, 3.0)

        fun applyTypeface(group: ViewGroup?) {
            if (group == null) return
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child is TextView) child.typeface = regularFont
                else if (child is ViewGroup) applyTypeface(child)
            }
        }

        fun loadScaledImage(context: Context, view: ImageView?, resId: Int, width: Number, height: Number) {
            if (view == null) return
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            view.setImageBitmap(BitmapFactory.decodeResource(context.resources, resId, options))
            if (width.toInt() > 0 && height.toInt() > 0) view.layoutParams?.let {
                it.width = width.toInt(); it.height = height.toInt()
            }
        }

        fun setScaledImage(view: ImageView, path: String, width: Double, height: Double) {
            val bitmap = BitmapFactory.decodeFile(path) ?: return
            view.setImageBitmap(bitmap)
            view.layoutParams?.let { it.width = width.toInt(); it.height = height.toInt() }
        }

        fun isPortrait(context: Context): Boolean {
            val metrics = context.resources.displayMetrics
            return metrics.heightPixels > metrics.widthPixels
        }

        fun isSmallScreen(context: Context): Boolean {
            val metrics = context.resources.displayMetrics
            return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density < 400
        }

        fun getNavigationBarHeight(context: Context): Int {
            val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }

        /** Reads the size of the screen; the keyboard screens want width > height. */
        fun updateScreenSize(context: Context, landscape: Boolean, force: Boolean, log: Boolean) {
            val metrics = context.resources.displayMetrics
            if (force || screenWidth == 0 || screenHeight == 0) {
                screenWidth = metrics.widthPixels
                screenHeight = metrics.heightPixels
            }
            if (landscape && screenWidth < screenHeight) {
                val height = screenWidth
                screenWidth = screenHeight
                screenHeight = height
            }
            if (log) AppUtils.log("Screen size is $screenWidth x $screenHeight")
        }

        fun hideSystemUi(activity: Activity) {
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        fun isNetworkConnected(activity: Activity): Boolean {
            val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            return info != null && info.isConnected
        }

        fun runInBackground(task: Runnable) {
            background.execute(task)
        }

        /** Lets the sound pool grow by one stream when it plays without failures. */
        fun increaseChannels(callback: Runnable?) {
            runInBackground(SoundPoolIncreaseRunnable(callback))
        }

        fun countryCode(): String = CountryLookup.getCountryCode(appContext)

        fun languageCode(): String = Locale.getDefault().language

        fun getValidEmail(context: Context): String =
            if (emailAddress.contains("@")) emailAddress else AppUtils.getAccountName(context, streakDays)

        fun sendEvent(category: String) = sendEvent(category, "")

        /** Sends a usage event, or an error report for the category "e", while the user allows it. */
        fun sendEvent(category: String, text: String) {
            AppUtils.log("Event $category: $text")
            if (streakDays != 0) StatisticsEventThread(text, category).start()
        }

        /** Counts play time: touches less than a minute apart count as playing. */
        fun updatePlayTime() {
            val now = System.currentTimeMillis()
            val day = ((now + java.util.TimeZone.getDefault().getOffset(now)) / 86400000L).toInt()
            if (day != today) {
                if (today != day) sessionEnd++
                today = day
                dailyMillis = 0
            }
            val gap = now - lastPlayUpdate
            if (lastPlayUpdate > 0 && gap in 0..60000) {
                playMillis += gap
                dailyMillis += gap
            }
            lastPlayUpdate = now
            lastSeenTime = (playMillis / 60000).toInt()
            dailyMinutes = dailyMillis / 60000.0
        }

        /** Sends the usage counters in the background, while the user allows it. */
        fun startSyncThread() {
            if (streakDays != 0) StatisticsSendThread().start()
        }

        fun listRecordings(context: Context): ArrayList<String> {
            val names = ArrayList<String>()
            val dir = File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings")
            dir.listFiles()?.filter { it.name.endsWith(".sav") }?.sortedBy { it.name.lowercase() }
                ?.forEach { names.add(it.name.removeSuffix(".sav")) }
            return names
        }

        fun openAppStore(activity: Activity, packageName: String) {
            val name = if (packageName == "") activity.packageName else packageName
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$name")))
            } catch (e: Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$name")))
            }
        }

        /** Buys the Pro version through the store; only a paid purchase lifts the locks. */
        fun startPayment(context: Context) {
            billing.Billing.purchase(context, "pro") { paid ->
                if (paid) {
                    isAdsEnabled = true
                    saveSettings("")
                }
                sendEvent("Payment", if (paid) "paid" else "not paid")
            }
        }

        /** Warns once on a full disk, as recordings can't be saved then. */
        fun checkDiskSpace(context: Context, backStack: ArrayList<Runnable>) {
            if (AppUtils.freeStorageBytes() < 10_000_000L) {
                Popup(context, backStack, getStringResource(R.string.DiskFull), getStringResource(R.string.OK))
            }
        }

        fun initAll(activity: Activity) {
            initLogic(activity, true)
            updateScreenSize(activity, true, true, false)
        }

        fun initLogic(activity: Activity, withSounds: Boolean) {
            this.activity = activity
            appContext = activity.applicationContext
            if (screenWidth == 0) updateScreenSize(activity, false, true, false)
            loadSettings("", withSounds)
            if (withSounds) {
                Instruments.initialize(appContext)
                Lessons.ensureLessonsLoaded(appContext)
                loadLessonProgress() // loadSettings ran before the lessons existed
                BackingTrack.initialize(appContext)
                // The unlock codes the challenges earned, kept by index, unlock their instruments and drum styles.
                Instruments.instruments.forEachIndexed { i, it -> if (it.code == keyLabels[i]) it.hasCode = false }
                BackingTrack.drumStyles.forEachIndexed { i, it -> if (it.key == keyValues[i]) it.noPattern = true }
                if (!soundThread.isAlive) soundThread.start()
            }
            if (deviceSerial == "") {
                deviceSerial = java.util.UUID.randomUUID().toString().replace("-", "")
                saveSettings("")
            }
            updatePlayTime()
        }

        private fun prefs(): SharedPreferences = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun saveSettings(tag: String = "") {
            val e = prefs().edit()
            for (p in stringSettings) e.putString(p.name, p.get())
            for (p in intSettings) e.putInt(p.name, p.get())
            for (p in longSettings) e.putLong(p.name, p.get())
            for (p in boolSettings) e.putBoolean(p.name, p.get())
            for (p in floatSettings) e.putFloat(p.name, p.get())
            e.putLong("playMillis", playMillis).putLong("dailyMillis", dailyMillis)
            e.putFloat("dailyMinutes", dailyMinutes.toFloat())
            e.putString("keyLabels", keyLabels.joinToString(",")).putString("keyValues", keyValues.joinToString(","))
            e.putInt("notationMode", notationMode.ordinal)
            e.putString("ignoredUsers", Chat.ignoredUsers.joinToString("\n") { it.deviceId + "," + it.timestamp + "," + it.name })
            e.putString("subscriptionIds", ChartsPanel.subscriptionIds.joinToString(","))
            if (Lessons.lessons.isNotEmpty()) e.putString("lessonProgress", Lessons.lessons.joinToString(",") { "" + it.progress })
            e.apply()
            AppUtils.log("Settings saved $tag")
        }

        fun loadSettings(tag: String, withSounds: Boolean) {
            val p = prefs()
            for (s in stringSettings) s.set(p.getString(s.name, s.get()) ?: "")
            for (s in intSettings) s.set(p.getInt(s.name, s.get()))
            for (s in longSettings) s.set(p.getLong(s.name, s.get()))
            for (s in boolSettings) s.set(p.getBoolean(s.name, s.get()))
            for (s in floatSettings) s.set(p.getFloat(s.name, s.get()))
            playMillis = p.getLong("playMillis", playMillis)
            dailyMillis = p.getLong("dailyMillis", dailyMillis)
            dailyMinutes = p.getFloat("dailyMinutes", dailyMinutes.toFloat()).toDouble()
            keyLabels = p.getString("keyLabels", null)?.split(",")?.toTypedArray() ?: keyLabels
            keyValues = p.getString("keyValues", null)?.split(",")?.toTypedArray() ?: keyValues
            notationMode = NotationMode.values()[p.getInt("notationMode", notationMode.ordinal)]
            p.getString("ignoredUsers", null)?.let { s -> Chat.ignoredUsers.clear(); s.lines().filter { it != "" }.map { it.split(",", limit = 3) }.mapTo(Chat.ignoredUsers) { Chat.DeviceInfo(it[0], it[1].toLong(), it[2]) } }
            p.getString("subscriptionIds", null)?.let { s -> ChartsPanel.subscriptionIds.clear(); s.split(",").filter { it != "" }.mapTo(ChartsPanel.subscriptionIds) { it.toLong() } }
            // "Lesson" only restores the keyboard a lesson changed; the progress it earned stays.
            if (tag != "Lesson") loadLessonProgress()
        }

        private fun loadLessonProgress() {
            prefs().getString("lessonProgress", null)?.split(",")?.forEachIndexed { i, v -> if (i < Lessons.lessons.size) Lessons.lessons[i].progress = v.toInt() }
        }

        private val stringSettings = listOf(::deviceSerial, ::lastSongTitle, ::accountEmail, ::passwordHash, ::emailAddress, ::studioSong, ::lastNewsId)
        private val intSettings = listOf(::streakDays, ::subscriptionTime, ::sessionEnd, ::lastSeenTime, ::today, ::lastDay,
                ::lastDayAlt, ::lastPlayedDay, ::score, ::keyboardStat, ::chatStat, ::roomStat, ::lessonsFinished, ::rateState, ::cacheSize, Profile::likes, ChartsPanel::pageIndex,
                ::sessionKey, ::pitchBendStrength, ::maxCount, ::biggerBlackKeys, ::biggerWhiteKeys, ::silentStart, Instruments::pitchCents,
                ::bpm, ::orientationFlipped, ::kount, ::chatDelay, ::chatMaxMessages, ::decayTime,
                ::lastAboId, ::songsLiked, ::nameColor, ::keyCount, ::scrollSpeed, ::mshiftMode, ::selectedInstrumentIndex,
                ::dualInstrumentIndex, ::splitInstrumentIndex, ::chordType, ::fadeIn, ::echoLevel, ::rotoLevel, ::vibraLevel,
                ::sampleRate, ::sustainLevel, ::orientation, ::keyHeight, ::backingStyleDrum, ::transposeSteps)
        private val longSettings = listOf(::lastAdTime, ::rank, ::guitarPlayTime, ::accPlayTime)
        private val boolSettings = listOf(::isAdsEnabled, ::autoCapitalize, ::loopMode, ::softKeys, ::hapticFeedback, ::isSoundEnabled,
                ::hasFocus, ::isSoundsLoaded, ::countdownDisabled)
        private val floatSettings = listOf(::keyAlpha, ::keyScalePressed, ::keyAlphaPressed, ::keyScale)
    }
}
