/*
 * Hosts the on-screen keyboard: it wires KeyboardWidget, ChartsPanel and a shared backStack
 * together, keeps orientation, media volume and usage counters in step with the activity
 * lifecycle, and runs a lesson flow through state held in the Keyboard object.
 * Keyboard.volumeLevel serves as the index into Lessons.lessons, and 0 means no lesson is active.
 * A lesson runs from startLesson (intro popup) to onLessonPopupPreview (plays it through recorder
 * 0) to onLessonPopupProceed (builds Keyboard.purchaseList and judges each recorded event), then
 * to onLessonSucceeded or showLessonResult, and ends in onLessonPopupYay, onLessonTryAgain or
 * onLessonPopupCancel.
 */
package org.obvibex.keyboard

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.text.NumberFormat
import java.util.Locale

class Main : Activity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var sensor: Sensor? = null
    /**
     * Media volume saved in onResume before it is raised; onPause writes it back only if
     * volumeAdjusted says onResume changed it, then clears the flag.
     */
    private var previousVolume: Int = 0
    private var volumeAdjusted: Boolean = false
    lateinit var keyboardWidget: KeyboardWidget
    private var lastResumeTime = 0L
    lateinit var chart: ChartsPanel
    /**
     * Set by onLessonSucceeded: false when stored progress was below 100, which makes
     * onLessonPopupYay report to the server and grant rewards, and true when the lesson was
     * already at 100, which makes Yay only close the popup.
     */
    private var lessonSucceeded = true

    /**
     * Close actions pushed by popups and panels that share this list; onBackPressed runs the
     * newest entry instead of the default Back handling and does not remove it itself.
     */
    private val backStack = ArrayList<Runnable>()

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }


    /**
     * Sound handles filled by the background thread in startLesson; until that thread has run they
     * keep their initial 0, and as companion fields they are shared by every Main instance.
     */
    companion object {
        private var failSound: Int = 0
        private var yeahSound: Int = 0
        private var coinsSound: Int = 0
        private var levelUpSound: Int = 0
        private var applauseSound: Int = 0
    }

    /**
     * Called from onResume while a lesson is active. Without a network, the popup's retry action
     * calls this method again, so the popup keeps coming back until a connection exists; its
     * cancel action finishes the activity.
     */
    private fun checkNetwork() {
        if (!Keyboard.isNetworkConnected(this)) {
            Popup(this, backStack, Keyboard.getStringResource(R.string.ChatNoNetwork), Keyboard.getStringResource(R.string.ChatTryAgain), Runnable { checkNetwork() }, Keyboard.getStringResource(R.string.Cancel), Runnable { finish() })
        }
    }

    override fun onBackPressed() {
        AppUtils.log("Closelist: Back pressed, size: " + backStack.size)
        if (backStack.size > 0) {
            backStack[backStack.size - 1].run()
        } else
            super.onBackPressed()
    }

    /**
     * Created only in onLessonPopupProceed; the record callback and showLessonResult read it, and
     * both are reached only after Proceed has assigned it.
     */
    lateinit var lessonProgress: ObjectAnimator

    /**
     * Puts the Keyboard object into lesson mode from Lessons.lessons[volumeLevel] and shows the
     * intro popup with Listen enabled and Proceed disabled; in this code only onLessonPopupPreview
     * enables Proceed again.
     */
    fun startLesson() {
        Keyboard.hasFocus = false
        Keyboard.isSoundsLoaded = false
        Keyboard.mshiftMode = 1
        Keyboard.sustainEnabled = false
        // When the lesson's own instrument has hasCode set, the piano is selected instead;
        // otherwise the lesson's instrument is used.
        Keyboard.selectedInstrumentIndex = if (Instruments.instruments[Lessons.lessons[Keyboard.volumeLevel].instrument].hasCode) Instruments.pianoIndex else Lessons.lessons[Keyboard.volumeLevel].instrument
        Keyboard.autoCapitalize = true
        if (Keyboard.notationMode == Keyboard.NotationMode.NONE || Keyboard.notationMode == Keyboard.NotationMode.CONLY) {
            Keyboard.notationMode = Keyboard.NotationMode.ALL
        }

        Keyboard.isSoundEnabled = false
        Keyboard.keyAlpha = 1f
        // Lesson fields go into Keyboard fields of other names: hands into echoLevel, beatsPerBar
        // into sustainLevel, transpose into scrollSpeed and speed into keyCount.
        // onLessonPopupProceed adds scrollSpeed to each expected pitchBend, and
        // onLessonPopupCancel releases keys 0 through keyCount.
        Keyboard.echoLevel = Lessons.lessons[Keyboard.volumeLevel].hands
        Keyboard.sustainLevel = Lessons.lessons[Keyboard.volumeLevel].beatsPerBar
        AppUtils.log("Setting echostrength to " + Keyboard.sustainLevel)
        Keyboard.rotoLevel = -1
        Keyboard.vibraLevel = -1
        Keyboard.fadeIn = -1
        Keyboard.scrollSpeed = Lessons.lessons[Keyboard.volumeLevel].transpose
        Keyboard.keyCount = Lessons.lessons[Keyboard.volumeLevel].speed
        Keyboard.sessionKey = 0
        findViewById<View>(R.id.LessonPopupCancel)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupYay)!!.visibility = View.GONE
        findViewById<View>(R.id.LessonPopupListen)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupListen)!!.isEnabled = true
        findViewById<View>(R.id.LessonPopupProceed)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupTryAgain)!!.visibility = View.GONE
        findViewById<View>(R.id.LessonPopup)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupTeacher)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonProgress)!!.visibility = View.GONE
        findViewById<View>(R.id.LessonProgress)!!.alpha = 0.6f

        findViewById<View>(R.id.LessonProgressText)!!.visibility = View.GONE
        (findViewById<View>(R.id.LessonPopupHeadline) as TextView).text = Keyboard.getStringResource(R.string.Lesson) + " " + NumberFormat.getInstance().format(Keyboard.volumeLevel) + ": " + Lessons.lessons[Keyboard.volumeLevel].title
        (findViewById<View>(R.id.LessonPopupText) as TextView).text = Lessons.lessons[Keyboard.volumeLevel].description
        // Stays disabled until onLessonPopupPreview enables it, either at once for a lesson
        // already marked finished or when its playback completes.
        findViewById<View>(R.id.LessonPopupProceed)!!.isEnabled = false

        // Before the widget's first layout its width and height are 0, so reset and the size pass
        // run only once it has real dimensions.
        if (keyboardWidget.width != 0) {
            if (keyboardWidget.height != 0) {
                keyboardWidget.reset()
                keyboardWidget.onSizeChanged(keyboardWidget.width, keyboardWidget.height, keyboardWidget.width, keyboardWidget.height)
                keyboardWidget.invalidate()
            }
        }

        Thread(Runnable {
            applauseSound = SoundPlayer.load(this, R.raw.applause)
            SoundPlayer.setUniformVolume(applauseSound, .5f)
            yeahSound = SoundPlayer.load(this, R.raw.yeah)
            failSound = SoundPlayer.load(this, R.raw.argh)
            SoundPlayer.setUniformVolume(failSound, .5f)
            coinsSound = SoundPlayer.load(this, R.raw.coins)
            levelUpSound = SoundPlayer.load(this, R.raw.lvlup)
        }).start()
    }

    /**
     * Shown on the UI thread when a recorded event breaks the lesson. The first argument is the
     * new progress percent, not a count of errors; the text is LessonPopupWrong when it is below
     * the previous best and LessonPopupWrongRecord otherwise.
     */
    fun showLessonResult(wrongCount: Int, oldProgress: Int) {

        // The event name carries the lesson number zero-padded to two digits, so lesson 7 gives
        // "LessonDown07", and the label halves soundIndex, so index 9 gives "on note 4".
        Keyboard.sendEvent("LessonDown" + String.format(Locale.US, "%02d", Keyboard.volumeLevel), "on note " + Keyboard.soundIndex / 2)
        keyboardWidget.recorder[0].onRecordCallback = null
        keyboardWidget.recorder[0].stopRecording(true)
        keyboardWidget.recorder[0].interrupted = true
        lessonProgress.end()
        SoundPlayer.play(failSound)
        (findViewById<TextView>(if (wrongCount < oldProgress) R.id.LessonPopupText else R.id.LessonPopupText)!!).text = Keyboard.getStringResource(if (wrongCount < oldProgress) R.string.LessonPopupWrong else R.string.LessonPopupWrongRecord)
        // Integer percent of expected events reached: soundIndex 7 of 20 gives 7*100/20 = 35,
        // shown as "35 %". purchaseList is never empty here, because onLessonPopupProceed returns
        // before recording when it is.
        findViewById<TextView>(R.id.LessonProgressText)!!.text = (Keyboard.soundIndex * 100 / Keyboard.purchaseList.size).toString() + " %"
        findViewById<View>(R.id.LessonPopupTeacher)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonProgressText)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupTryAgain)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.LessonPopupYay)!!.visibility = View.GONE
    }

    /**
     * Loads samples for the selected, dual and split instruments (each only when its index is
     * above 0), then both metronome sounds, all on one background thread; it runs on every resume
     * and is handed to the widget in onCreate.
     */
    fun reloadSounds(activity: Activity) {
        AppUtils.log("Main: Reloading sounds!!")
        Thread(Runnable {
            if (Keyboard.selectedInstrumentIndex > 0)
                Instruments.instruments[Keyboard.selectedInstrumentIndex].loadSamples(activity)
            if (Keyboard.dualInstrumentIndex > 0)
                Instruments.instruments[Keyboard.dualInstrumentIndex].loadSamples(activity)
            if (Keyboard.splitInstrumentIndex > 0)
                Instruments.instruments[Keyboard.splitInstrumentIndex].loadSamples(activity)

            Keyboard.metronomeSound1 = SoundPlayer.load(this, R.raw.metronom1)
            Keyboard.metronomeSound2 = SoundPlayer.load(this, R.raw.metronom2)
        }).start()
    }

    /**
     * Runs on the UI thread once every expected event has been matched.
     */
    fun onLessonSucceeded() {
        AppUtils.log("Succeeding: CurrentLesson is ${Keyboard.volumeLevel} and its unlocked: ${Lessons.lessons[Keyboard.volumeLevel].progress}")
        Keyboard.sendEvent("LessonUp" + String.format(Locale.US, "%02d", Keyboard.volumeLevel), "with gold ${Keyboard.score}")
        try {
            keyboardWidget.recorder[0].onRecordCallback = null
            keyboardWidget.recorder[0].stopRecording(true)
            keyboardWidget.recorder[0].interrupted = true

            findViewById<View>(R.id.LessonPopupTeacher)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.LessonProgress)!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.LessonPopupCancel)!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.LessonPopupYay)!!.visibility = View.VISIBLE

            // A stored progress below 100 marks a first completion: applause plays and the
            // LessonPopupOldUp text is formatted with the lesson number, plus the category's
            // lessonCount as an extra argument when isShowNotes is false. Otherwise the yeah sound
            // plays.
            if (Lessons.lessons[Keyboard.volumeLevel].progress < 100) {
                (findViewById<View>(R.id.LessonPopupText) as TextView).text =
                        if (Keyboard.isShowNotes) String.format(Keyboard.getStringResource(R.string.LessonPopupOldUp), Keyboard.volumeLevel) else String.format(Keyboard.getStringResource(R.string.LessonPopupOldUp), Keyboard.volumeLevel, Lessons.lessons[Keyboard.volumeLevel].category.lessonCount)
                SoundPlayer.play(applauseSound)
                lessonSucceeded = false
            } else {
                SoundPlayer.play(yeahSound)
                (findViewById<View>(R.id.LessonPopupText) as TextView).text = Keyboard.getStringResource(R.string.LessonPopupCorrect)
                lessonSucceeded = true
            }
        } catch (e: Exception) {
            Keyboard.sendEvent("Error", "Error in LessonSucceed: " + e.message)
        }

    }

    /**
     * A visibility value of 0 means no system UI flags are set, so the system bars have come back;
     * they are hidden again each time that happens.
     */
    fun listenSystemUiVisibility() {
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            AppUtils.log("Making invisible?" + visibility)
            if (visibility == 0) {
                AppUtils.log("Making invisible.")
                Keyboard.hideSystemUi(this@Main)
            }
        }
    }

    /**
     * Keyboard.activity and the screen size are set before the layout is inflated; the widget and
     * ChartsPanel then get the same backStack and song progress bar, so their popups get Back
     * handling here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.log("Main onCreate ******************************************************************************************")
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (Keyboard.orientationFlipped == 1)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Keyboard.activity = this
        Keyboard.updateScreenSize(this, true, false, true)
        AppUtils.log("New size from main create: " + Keyboard.screenWidth + ", " + Keyboard.screenHeight)
        if (Keyboard.isUsageData) {
            Chat.init(this)
        }

        setContentView(R.layout.activity_main)

        keyboardWidget = findViewById<View>(R.id.KeyboardWidgetView) as KeyboardWidget
        chart = ChartsPanel(this, findViewById<View>(R.id.songprogress) as ProgressBar, keyboardWidget, backStack, null, null)

        keyboardWidget.initialize(
                chart,
                this,
                backStack,
                findViewById<View>(R.id.songprogress) as ProgressBar,
                findViewById<View>(R.id.KeyboardWindow)!!,
                Runnable { reloadSounds(this@Main) })

        findViewById<View>(R.id.songprogress)!!.visibility = View.GONE

        // Notifications start here only with usage data enabled; onResume calls
        // Chat.startNotificationThread without that check.
        if (Keyboard.isUsageData) {
            Chat.startNotificationThread(this)
        } else
            AppUtils.log("Notification: Not starting notifications!")

        Keyboard.loadScaledImage(this, findViewById<View>(R.id.MainBackground) as ImageView, R.drawable.keyboardbg, 0f, 0f)
        listenSystemUiVisibility()
    }


    /**
     * Aborts a lesson: stops recorder 0, releases the lesson's keys, reloads the "Lesson"
     * settings, clears the lesson index and resets the widget. With volumeLevel at 0, a later
     * onResume hides the popup instead of restarting the lesson.
     */
    fun onLessonPopupCancel(view: View) {
        findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE

        Keyboard.sendEvent("LessonCanceled", "" + Keyboard.volumeLevel)

        keyboardWidget.recorder[0].stopRecording(true)
        keyboardWidget.recorder[0].stopAll()
        keyboardWidget.recorder[0].interrupted = true
        val ag = Keyboard.keyCount
        // Releases keys 0 through keyCount inclusive, so keyCount 3 releases 0, 1, 2 and 3; a
        // negative keyCount releases none.
        if (ag >= 0) {
            var a = 0
            while (true) {
                keyboardWidget.releaseKey(a)
                if (a == ag) break
                ++a
            }
        }

        Keyboard.loadSettings("Lesson", false)

        Keyboard.currentSound = ""
        Keyboard.volumeLevel = 0

        keyboardWidget.reset()
        if (keyboardWidget.width != 0) {
            if (keyboardWidget.height != 0) {
                keyboardWidget.onSizeChanged(keyboardWidget.width, keyboardWidget.height, keyboardWidget.width, keyboardWidget.height)
            } else {
                Keyboard.sendEvent("e", "onLessonPopupCancel: KeyboardWidget without dimensions.")
            }
        } else {
            Keyboard.sendEvent("e", "onLessonPopupCancel: KeyboardWidget without dimensions.")
        }
        keyboardWidget.invalidate()
    }

    fun onLessonTryAgain(view: View) {
        startLesson()
    }

    fun onLessonPopupPreview(view: View) {
        if (Keyboard.volumeLevel == 0) {
            findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE
            Keyboard.sendEvent("e", "Force closed LessonPopupPreview with Lesson0")
        } else {
            findViewById<View>(R.id.LessonPopupListen)!!.isEnabled = false
            // A lesson heard once already has finished set, so Proceed is enabled without waiting
            // for playback to end.
            if (Lessons.lessons[Keyboard.volumeLevel].finished)
                findViewById<View>(R.id.LessonPopupProceed)!!.isEnabled = true
            try {
                keyboardWidget.recorder[0].loadFromFile(this, "", Lessons.lessons[Keyboard.volumeLevel].resourceId)
                keyboardWidget.recorder[0].tempoDenominator = keyboardWidget.recorder[0].tempoNumerator + Lessons.lessons[Keyboard.volumeLevel].bpm
                // The completion Runnable touches views, so it posts its work to the UI thread; it
                // re-enables both buttons and marks the lesson finished for later previews.
                keyboardWidget.recorder[0].startPlayback(Runnable {
                    runOnUiThread {
                        findViewById<View>(R.id.LessonPopupProceed)!!.isEnabled = true
                        findViewById<View>(R.id.LessonPopupListen)!!.isEnabled = true
                        Lessons.lessons[Keyboard.volumeLevel].finished = true
                        keyboardWidget.invalidate()
                    }
                }, null, false, findViewById(R.id.LessonPopup)!!)
                keyboardWidget.playRecorder(keyboardWidget.recorder[0])
            } catch (e: Exception) {
                findViewById<View>(R.id.LessonPopupListen)!!.isEnabled = true
                Keyboard.sendEvent("e", "Error in LessonPopupPreview: " + e.message)
            }

        }
    }

    /**
     * Starts the graded part: the expected sequence comes from the events in recorder 0 that the
     * preview loaded, and each event the user then records is judged in onRecordCallback.
     */
    fun onLessonPopupProceed(view: View) {
        // When accompanied is true, early key releases and skipped STOP entries are no longer
        // tolerated by the check below.
        val unskippable = Lessons.lessons[Keyboard.volumeLevel].accompanied
        (findViewById<View>(R.id.LessonPopupText) as TextView).text = Lessons.lessons[Keyboard.volumeLevel].prompt
        findViewById<View>(R.id.LessonPopupTeacher)!!.visibility = View.GONE
        findViewById<View>(R.id.LessonPopupListen)!!.visibility = View.GONE
        findViewById<View>(R.id.LessonPopupProceed)!!.visibility = View.GONE
        // purchaseList becomes the expected sequence and soundIndex the furthest matched position
        // in it; hasExtra is later set on each entry as it is matched.
        Keyboard.purchaseList.clear()
        Keyboard.soundIndex = 0
        findViewById<View>(R.id.LessonPopupYay)!!.visibility = View.INVISIBLE
        // Pitch and volume adjustments are left out, so only the other actions must be matched.
        for (a in keyboardWidget.recorder[0].events) {
            if (a.action != SoundThread.JobType.ADJUSTPITCH && a.action != SoundThread.JobType.ADJUSTVOLUME) {
                Keyboard.purchaseList.add(a.copy())
            }
        }
        (findViewById<View>(R.id.LessonProgress) as ProgressBar).progress = 0
        (findViewById<View>(R.id.LessonProgress) as ProgressBar).visibility = View.VISIBLE
        (findViewById<View>(R.id.LessonProgress) as ProgressBar).max = Keyboard.purchaseList.size * 10

        // With nothing to play the popup just closes; this also keeps the percent divisions by
        // purchaseList.size from dividing by zero.
        if (Keyboard.purchaseList.size == 0) {
            findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE
            return
        }

        keyboardWidget.recorder[0].stopAll()


        // After a 200 ms pause, walks the leading run of PLAY entries and sets selectedIndex from
        // each, so the last one wins: entries with pitchBend 60 and 64, then a STOP, with
        // scrollSpeed 0 leave selectedIndex at 64.
        val scrollThread = Thread {
            try {
                Thread.sleep(200)
            } catch (ignored: Exception) {

            }

            if (Keyboard.purchaseList == null)
                return@Thread

            if (Keyboard.purchaseList.size == 0)
                return@Thread

            var a = 0
            while (Keyboard.purchaseList[a].action == SoundThread.JobType.PLAY) {
                keyboardWidget.selectedIndex = Keyboard.purchaseList[a].pitchBend.toInt() + Keyboard.scrollSpeed
                a++
            }
            keyboardWidget.postInvalidate()
        }
        scrollThread.start()

        lessonProgress = ObjectAnimator.ofInt(findViewById<View>(R.id.LessonProgress)!!, "progress", 0).setDuration(1000)
        lessonProgress.interpolator = DecelerateInterpolator()
        keyboardWidget.recorder[0].startRecording(Keyboard.soundThread, Keyboard.bpm, null)
        keyboardWidget.recorder[0].timeFrozen = false
        keyboardWidget.recorder[0].interrupted = false
        // Each run judges only the newest recorded event, the last element of recorder 0's events,
        // against the not yet matched entries of purchaseList, in list order.
        keyboardWidget.recorder[0].onRecordCallback = Runnable {
            // Check if all is correct
            val a = keyboardWidget.recorder[0].events[keyboardWidget.recorder[0].events.size - 1]
            var extraEvent = false
            var allFinished = true
            for (b in Keyboard.purchaseList.indices) {
                if (!Keyboard.purchaseList[b].hasExtra) {
                    // A match needs equal pitchBend and action; the entry is marked and the scan
                    // stops at once, so one event matches at most one entry.
                    if (Keyboard.purchaseList[b].pitchBend == a.pitchBend && Keyboard.purchaseList[b].action == a.action) {
                        Keyboard.purchaseList[b].hasExtra = true

                        // max keeps soundIndex from falling when an entry earlier than the
                        // furthest one is matched late.
                        Keyboard.soundIndex = Math.max(Keyboard.soundIndex, b)
                        // The bar counts 10 units per expected event. The new animation starts
                        // from where the bar currently is, read before end() jumps to the old
                        // target, and heads for (soundIndex + 2) * 10, so soundIndex 3 gives 50.
                        val oldProgress = lessonProgress.animatedValue as Int
                        lessonProgress.end()
                        lessonProgress.setIntValues(oldProgress, (Keyboard.soundIndex + 2) * 10)
                        lessonProgress.start()
                        // Re-check if we are done now
                        allFinished = true
                        for (c in Keyboard.purchaseList.indices) {
                            if (!Keyboard.purchaseList[c].hasExtra) {
                                allFinished = false
                                break
                            }
                        }
                        if (allFinished) {
                            runOnUiThread {
                                onLessonSucceeded()
                            }
                        }
                        return@Runnable
                    } else {
                        // A mismatch is tolerated and the scan moves to the next unmatched entry
                        // when the new event is a STOP, when the expected entry is a STOP and
                        // extraEvent is still false (both only if not accompanied), or when both
                        // actions are equal, which sets extraEvent. Example: if the expected
                        // events are PLAY 60, STOP 60, PLAY 62 and the user plays PLAY 62, entry 0
                        // sets extraEvent and then entry 1 fails. If every unmatched entry is
                        // tolerated, the event is ignored.
                        if (a.action == SoundThread.JobType.STOP && !unskippable) {
                            AppUtils.log("Not Failed because early release")
                        } else {
                            if (Keyboard.purchaseList[b].action == SoundThread.JobType.STOP && !extraEvent && !unskippable) {
                                AppUtils.log("Not Failed because STOP")
                            } else {
                                if (Keyboard.purchaseList[b].action == a.action) {
                                    AppUtils.log("Not Failed because events were both " + a.action + " and unskippable was false")
                                    extraEvent = true
                                } else {
                                    AppUtils.log("Failed with event type " + a.action.toString() + "!")
                                    // The attempt's percent is soundIndex*100/size, so 4 of 10
                                    // gives 40; the stored progress is replaced only when this is
                                    // higher.
                                    val newProgress = Keyboard.soundIndex * 100 / Keyboard.purchaseList.size
                                    val oldProgress = Lessons.lessons[Keyboard.volumeLevel].progress
                                    if (newProgress > oldProgress) {
                                        Lessons.lessons[Keyboard.volumeLevel].progress = newProgress
                                    }
                                    AppUtils.log("Setting progress to ${(Keyboard.soundIndex + 2) * 100 / Keyboard.purchaseList.size}")
                                    runOnUiThread {
                                        showLessonResult(newProgress, oldProgress)
                                    }
                                    return@Runnable
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a first completion, reports the lesson to the server on a background thread and applies
     * rewards when the reply is valid; for a lesson already at 100 it only closes the popup and
     * clears the lesson state.
     */
    fun onLessonPopupYay(view: View) {
        if (Keyboard.volumeLevel == 0) return
        Keyboard.sendEvent("Debug", "Lesson Yay Clicked with lesson ${Keyboard.volumeLevel}")
        if (!lessonSucceeded) {
            // Reward values and lesson id are read before the thread starts, while volumeLevel
            // still points at this lesson.
            val currentGold = Lessons.lessons[Keyboard.volumeLevel].category.lessonCount
            val currentPoints = Lessons.lessons[Keyboard.volumeLevel].category.targetScore
            val currentId = Lessons.lessons[Keyboard.volumeLevel].songId
            val currentActivity: Activity = this
            Thread {
                try {
                    val req = HttpRequest("https://server.example/keyboard/lessonachieve153326123.php", "UTF-8")
                    req.addHeaderField("User-Agent", "Music Keyboard")
                    req.addFormField("user", Keyboard.deviceSerial)
                    req.addFormField("cid", "" + Keyboard.lastAdTime)
                    req.addFormField("id", "" + currentId)
                    req.addFormField("g", "" + currentGold)
                    req.addFormField("lp", "" + currentPoints)
                    req.addFormField("cp", "" + Keyboard.rank)
                    req.addFormField("cg", "" + Keyboard.score)
                    req.addFormField("pr", "100")
                    req.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
                    req.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                    req.addFormField("ver", "278")
                    req.addFormField("dp", "" + Keyboard.sessionEnd)
                    req.addFormField("lang", CountryLookup.getLanguage(currentActivity))
                    req.addFormField("ns", "" + Keyboard.subscriptionTime)
                    val returnVector = req.finish()
                    println("SERVER REPLIED:" + returnVector.toString())

                    // The reply is handled on the UI thread; this Runnable has its own try because
                    // it runs after the surrounding try has exited.
                    currentActivity.runOnUiThread(Runnable {
                        try {
                            // Fewer than 2 elements is a connection error, a negative first
                            // element means the second holds a server message to show, and fewer
                            // than 3 elements is again an error.
                            if (returnVector.size < 2) {
                                Popup(currentActivity, backStack, "Internet error. Please try again." , Keyboard.getStringResource(R.string.OK))
                            } else {
                                val serverGold = returnVector[0] as String
                                // Integer.valueOf throws NumberFormatException, a subclass of
                                // IllegalArgumentException, on non-numeric text, which lands in
                                // the "Server error 2" handler below.
                                if (Integer.valueOf(serverGold) < 0) {
                                    // ERROR!
                                    Popup(currentActivity, backStack,  returnVector[1] as String, Keyboard.getStringResource(R.string.OK))
                                    return@Runnable
                                }
                                if (returnVector.size < 3) {
                                    Popup(currentActivity, backStack, "Internet error. Please try again." , Keyboard.getStringResource(R.string.OK))
                                    return@Runnable
                                }
                                // score and rank become the server totals minus this lesson's gold
                                // and points, so a reply of 150 with lesson gold 20 leaves score
                                // at 130; the animations are then given the lesson amounts.
                                Keyboard.score = Integer.valueOf(returnVector[1] as String) - currentGold
                                Keyboard.rank = (Integer.valueOf(returnVector[2] as String) - currentPoints).toLong()
                                try {
                                    findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE
                                    keyboardWidget.recorder[0].stopRecording(true)
                                    keyboardWidget.recorder[0].stopAll()
                                    keyboardWidget.recorder[0].interrupted = true
                                    // Rewards and the rate prompt apply only while stored progress
                                    // is below 100, after which progress is set to 100.
                                    if (Lessons.lessons[Keyboard.volumeLevel].progress < 100) {
                                        Achievements.animateCoins(currentActivity, currentGold, null, coinsSound)
                                        Achievements.animateLevelPoints(currentActivity, backStack, currentPoints, 0, null, null, null, levelUpSound)
                                        AppUtils.log("Lesson: Setting progress to 100")
                                        Lessons.lessons[Keyboard.volumeLevel].progress = 100
                                        // The rate prompt appears only while rateState is 0 and
                                        // AppUtils.mod(lessonsFinished, 6) is 5; lessonsFinished
                                        // is checked before the increment below.
                                        if (AppUtils.mod(Keyboard.lessonsFinished, 6) == 5 && Keyboard.rateState == 0) {
                                            Popup(currentActivity, backStack, Keyboard.getStringResource(R.string.RateApp), Keyboard.getStringResource(R.string.RateAppYes), Runnable {
                                                Keyboard.openAppStore(currentActivity, "")
                                                AppUtils.log("Rating app!")
                                                Keyboard.rateState = 1
                                                Keyboard.sendEvent("RatedYes", "" + Keyboard.volumeLevel)
                                            }, Keyboard.getStringResource(R.string.RateAppLater), Runnable {
                                                Keyboard.sendEvent("RatedLater", "" + Keyboard.volumeLevel)
                                            }).addImage(currentActivity, R.drawable.teacher, Keyboard.dpToPx(40f), Keyboard.dpToPx(40f))
                                        }
                                    } else AppUtils.log("Lesson progress of " + Keyboard.volumeLevel + " was already " + Lessons.lessons[Keyboard.volumeLevel].progress)
                                    Keyboard.loadSettings("Lesson", false)

                                    Keyboard.lessonsFinished = Keyboard.lessonsFinished + 1
                                    Chat.addMessage(false, "-1", null, null, ChartsPanel.lessonTag)
                                    Keyboard.volumeLevel = 0

                                    Keyboard.currentSound = ""
                                    keyboardWidget.reset()
                                    if (keyboardWidget.width != 0) {
                                        if (keyboardWidget.height != 0) {
                                            keyboardWidget.onSizeChanged(keyboardWidget.width, keyboardWidget.height, keyboardWidget.width, keyboardWidget.height)
                                        } else
                                            Keyboard.sendEvent("e", "onLessonPopupYay: KeyboardWidget without dimensions.")
                                    } else {
                                        Keyboard.sendEvent("e", "onLessonPopupYay: KeyboardWidget without dimensions.")
                                    }
                                    keyboardWidget.invalidate()
                                } catch (ignored2: Exception) {
                                    Keyboard.sendEvent("e", "Error in LessonYay: " + ignored2.message)
                                }

                            }
                        } catch (e: IllegalArgumentException) {
                            Popup(currentActivity, backStack, "Server error 2: Please check your internet connection and try again!", Keyboard.getStringResource(R.string.OK))
                        }
                    })
                } catch (e: Exception) {
                    AppUtils.log("Internet error: " + e.toString())
                    currentActivity.runOnUiThread(Runnable {
                        Popup(currentActivity, backStack, "Server error 1: Please check your internet connection and try again!", Keyboard.getStringResource(R.string.OK))
                    })
                }
            }.start()
        } else {
            // Already completed lesson: no server call and no rewards, only stopping recorder 0
            // and clearing the lesson state.
            findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE
            keyboardWidget.recorder[0].stopRecording(true)
            keyboardWidget.recorder[0].stopAll()
            keyboardWidget.recorder[0].interrupted = true
            Keyboard.loadSettings("Lesson", false)
            Keyboard.volumeLevel = 0

            keyboardWidget.reset()
            keyboardWidget.onSizeChanged(keyboardWidget.width, keyboardWidget.height, keyboardWidget.width, keyboardWidget.height)
            keyboardWidget.invalidate()
        }
    }


    /**
     * Accumulates play times and usage seconds, stops backing and every recorder, saves settings,
     * unregisters the sensor, stops the active chart player and puts back the media volume if
     * onResume raised it.
     */
    override fun onPause() {
        super.onPause()
        Keyboard.sendEvent("Debug", "Main Pause")
        AppUtils.log("AppVisible: OnPause")
        Keyboard.appVisible = false
        Keyboard.updatePlayTime()
        if (Keyboard.selectedInstrumentIndex == Instruments.guitarIndex || Keyboard.dualInstrumentIndex == Instruments.guitarIndex)
            // Guitar time counts when either the main or the dual slot holds the guitar, the same
            // test onResume uses to set guitarStartTime.
            Keyboard.guitarPlayTime += AppUtils.uptime() - Keyboard.guitarStartTime
        if (Keyboard.backingRunning) Keyboard.accPlayTime += AppUtils.uptime() - Keyboard.accStartTime

        Keyboard.currentSound = ""


        if (Keyboard.backingRunning)
            keyboardWidget.stopAll()


        var a = 0
        while (a < keyboardWidget.recorder.size) {
            keyboardWidget.recorder[a].stopRecording(true)
            keyboardWidget.recorder[a].stopPlayback()
            ++a
        }

        // Whole seconds since lastResumeTime by integer division, so 95,400 ms adds 95.
        Keyboard.keyboardStat = Keyboard.keyboardStat + ((AppUtils.uptime() - lastResumeTime) / 1000).toInt()

        Keyboard.saveSettings()

        sensorManager.unregisterListener(this)
        ChartsPanel.players[ChartsPanel.activePlayer].stopAll()
        if (volumeAdjusted) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0)
            volumeAdjusted = false
        }
    }

    /**
     * Fits the layout to the screen ratio, restarts the sensor, notifications and settings,
     * restarts an active lesson from its intro, raises a low media volume, rotates the keyboard
     * window and plays a queued play-along song.
     */
    override fun onResume() {
        super.onResume()


        Keyboard.updateScreenSize(this, true, true, false)


        // check ratio
        var ratio = Keyboard.screenWidth.toFloat() / Keyboard.screenHeight
        // ratio is the long side over the short side in either orientation. Above 1.95 the inner
        // width shrinks to 1.95 times the short side and the left spacer takes half the rest: 2400
        // x 1080 gives ratio 2.22, inner width 2106 and a spacer of 147.
        if (ratio < 1) ratio = 1f / ratio
        val max = Math.max(Keyboard.screenWidth, Keyboard.screenHeight)
        var innerWidth = max
        val decrease: Int
        if (ratio > 1.95) {
            innerWidth = ((max / ratio).toDouble() * 1.95).toInt()
            decrease = (max - innerWidth) / 2
        } else
            decrease = 0

        AppUtils.log("Ratio is " + ratio + ", reducing by " + decrease + " new width is " + innerWidth)
        if (findViewById<View>(R.id.platzlinks) != null)
            findViewById<View>(R.id.platzlinks)!!.layoutParams = LinearLayout.LayoutParams(decrease, 0)
        if (findViewById<View>(R.id.MainLayout) != null) {
            (findViewById<View>(R.id.MainLayout) as RelativeLayout).layoutParams = LinearLayout.LayoutParams(innerWidth, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        if (android.os.Build.VERSION.SDK_INT < 19) {
            keyboardWidget.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Did the width change?
                    if (keyboardWidget.width > Keyboard.screenWidth) (findViewById<View>(R.id.MainLayout) as RelativeLayout).layoutParams = LinearLayout.LayoutParams(Keyboard.screenWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                }
            })
        }

        AppUtils.log("'Reloading: New size from main resume: ")
        Keyboard.updateScreenSize(this, true, false, true)
        Keyboard.appVisible = true
        lastResumeTime = AppUtils.uptime()
        Chat.startNotificationThread(this)

        Keyboard.lastResumeTime = AppUtils.uptime()

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        // A failure anywhere in this block is reported with its stack trace, and the steps after
        // the block still run.
        try {
            NoOpHelper.attachContext(this)
            Keyboard.loadSettings("", false)
            if (Keyboard.selectedInstrumentIndex == Instruments.guitarIndex || Keyboard.dualInstrumentIndex == Instruments.guitarIndex) {
                Keyboard.guitarStartTime = AppUtils.uptime()
            }
            Keyboard.hideSystemUi(this)

            var installer: String? = packageManager.getInstallerPackageName(packageName)
            if (installer == null) installer = "null"

            // Lesson index 0 hides the popup; any other index restarts that lesson from its intro,
            // so a lesson interrupted by a pause starts over.
            if (Keyboard.volumeLevel == 0) {
                findViewById<View>(R.id.LessonPopup)!!.visibility = View.GONE

                Keyboard.sendEvent("Debug", "Main Resume source " + installer + " of " + packageName)

            } else {
                Keyboard.sendEvent("Debug", "Main Resume with Lesson " + Keyboard.volumeLevel + " source " + installer + " of " + packageName)
                startLesson()
            }

            reloadSounds(this)

            FriendsLoader().start()

            if (Keyboard.autoRepeat) {
                AppUtils.log("Reloading widget graphics")
                keyboardWidget.reset()
            } else {
                AppUtils.log("Not Reloading widget graphics")
            }

            keyboardWidget.invalidate()


        } catch (e: Exception) {
            Keyboard.sendEvent("e", "Error in Main on Resume: " + AppUtils.stackTraceString(e))
        }

        Keyboard.checkDiskSpace(this, backStack)
        Keyboard.startSyncThread()

        val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // A volume below half the maximum is raised to exactly half by integer division: with
        // maximum 15 and current 5 it becomes 7, and onPause restores 5.
        if (previousVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) {
            volumeAdjusted = true
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        }

        if (Keyboard.volumeLevel > 0) {
            checkNetwork()
        }

        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT > 16) {
            windowManager.defaultDisplay.getRealMetrics(metrics)
        } else
            windowManager.defaultDisplay.getMetrics(metrics)

        // The activity runs in portrait, so the keyboard window is sized with width and height
        // swapped and rotated 90 degrees. For 1080 x 2400 metrics the view becomes 2400 wide and
        // 1080 high, and shifts of -660 and +660 move its centre to the screen centre; the X shift
        // is mirrored when CountryLookup.rightToLeft is set.
        val screenHeight = metrics.widthPixels
        val screenWidth = metrics.heightPixels

        val formView = findViewById<View>(R.id.KeyboardWindow)!!
        formView.rotation = 90f
        var layoutParams = formView.layoutParams
        layoutParams.width = screenWidth
        layoutParams.height = screenHeight
        formView.layoutParams = layoutParams

        formView.translationX = if (!CountryLookup.rightToLeft) (screenHeight - screenWidth) / 2f else -((screenHeight - screenWidth) / 2f)
        formView.translationY = (screenWidth - screenHeight) / 2f

        if (Keyboard.screenWidth < Keyboard.screenHeight) {
            val height = Keyboard.screenWidth
            Keyboard.screenWidth = Keyboard.screenHeight
            Keyboard.screenHeight = height
            AppUtils.log("Keyboard width and height is now: " + Keyboard.screenWidth + "," + Keyboard.screenHeight)
        }
        listenSystemUiVisibility()

        // A queued play-along chart is loaded from the cache directory and played; resetting
        // playAlongSong to 0 keeps the next resume from loading it again.
        if (Keyboard.playAlongSong > 0) {
            AppUtils.log("Learn To Play: Loading ${AppUtils.getCacheDirPath(this)}/chart-${Keyboard.playAlongSong}")
            keyboardWidget.recorder[0].loadFromFile(this, "" + AppUtils.getCacheDirPath(this) + "/chart-" + Keyboard.playAlongSong, -1)
            keyboardWidget.recorder[0].startPlayback(null, null, true, null)
            keyboardWidget.playRecorder(keyboardWidget.recorder[0])
            AppUtils.log("Learn To Play: Recorder 0 has ${keyboardWidget.recorder[0].events.size}")
            Keyboard.playAlongSong = 0
        }
    }

    /**
     * Uses the accelerometer's X value with a dead band: above 4 while flipped requests portrait,
     * below -4 while not flipped requests reverse portrait, and values from -4 to 4 change
     * nothing. Updating orientationFlipped keeps the same request from repeating on every sample.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        if (sensorEvent != null) {
            if (sensorEvent.values[0] > 4 && Keyboard.orientationFlipped == 1) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Keyboard.orientationFlipped = 0
                AppUtils.log("Sensor!" + sensorEvent.values[0] + "," + sensorEvent.values[1])
            } else if (sensorEvent.values[0] < -4 && Keyboard.orientationFlipped == 0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Keyboard.orientationFlipped = 1
                AppUtils.log("Sensor!" + sensorEvent.values[0] + "," + sensorEvent.values[1])
            }
        }
    }

    /**
     * Called when a key was pressed down and not handled by any of the views
     * inside of the activity. So, for example, key presses while the cursor
     * is inside a TextView will call [.onKeyDown] as usual,
     * but it will not be called for keys that have handlers attached
     * to receive [android.view.KeyEvent] events.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The widget sees every unhandled key first, and super still runs, so default handling
        // such as Back continues.
        keyboardWidget.keyDown(keyCode, event)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Called when a key was released and not handled by any of the views
     * inside of the activity. So, for example, key presses while the cursor
     * is inside a TextView will call [.onKeyUp] as usual,
     * but it will not be called for keys that have handlers attached
     * to receive [android.view.KeyEvent] events.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        keyboardWidget.handleKeyUp(keyCode, event)
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        AppUtils.log("Main OnDestroy")
        super.onDestroy()
        // isFinishing separates a real exit, which stops every recorder and drops the pending
        // Runnable, from a configuration change, which is only reported.
        if (isFinishing) {

            Keyboard.pendingRunnable = null
            Keyboard.sendEvent("Main", "Destroy and Finish")
            var a = 0
            while (a < keyboardWidget.recorder.size) {
                keyboardWidget.recorder[a].stopAll()
                a++
            }
        } else Keyboard.sendEvent("Main", "Destroy and ConfigChange")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        AppUtils.log(if (hasFocus) "App visible: Main: Got focus." else "App visible: Main: Lost Focus.")
    }
}
