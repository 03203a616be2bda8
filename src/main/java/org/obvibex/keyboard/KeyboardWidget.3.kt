/*
 * Handles part of an on-screen keyboard view: shifting the visible key range, sending note play,
 * volume, pitch and stop jobs to the shared sound player, and starting recordings and remixes.
 * Touch handling calls playKey with sound false for a new press and true while a key is held, and
 * calls releaseKey on lift; both mirror their jobs into recorder[0] while it records. Per-key
 * state lives in arrays indexed by key number (keyY, keyVolume, keyPitch, keyPressed), alongside
 * settings read from the static Keyboard object. startRemix copies recorder[0] into recorder[1]
 * and sets downX to 1; toggleRecording reads downX to choose its hint and starts a countdown of 4
 * instead of recording at once.
 */
package org.obvibex.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Toast
import app.util.AppUtils
import app.util.SlidePanel
import util.Sound
import org.obvibex.keyboardpro.R
import java.util.ArrayList

class KeyboardWidget : View {

    /**
     * Moves the key range by one step of Keyboard.scrollSpeed, or two when keyTypes[1] is 2 after
     * the first step, relays out the keys, clears pressed and stuck flags, then stops notes.
     */
    private fun shiftOctave(up: Boolean) {
        var i: Int
        val offset = if (up) 1 else -1
        // scrollSpeed stays within -26..23: from 22 going up it reaches 23 and no further step is
        // allowed; from -25 going down it reaches -26.
        if (Keyboard.scrollSpeed < 23 && up || Keyboard.scrollSpeed > -26 && !up) {
            i = 1
            // The loop body runs exactly once, since i starts at 1 and the bound is 1.
            while (i <= 1) {
                Keyboard.scrollSpeed = Keyboard.scrollSpeed + offset
                layoutKeys()
                // When keyTypes[1] is 2 after the first step, a second step is taken in the same
                // direction if the bounds allow it, so the shift covers two positions.
                if (keyTypes[1] == 2 && (Keyboard.scrollSpeed < 23 && up || Keyboard.scrollSpeed > -26 && !up)) {
                    Keyboard.scrollSpeed = Keyboard.scrollSpeed + offset
                    layoutKeys()
                }
                i++
            }
            // Clearing starts at index 1 and runs through Keyboard.keyTotal inclusive, so index 0
            // keeps its flags.
            i = 1
            val keyTotal = Keyboard.keyTotal
            while (i <= keyTotal) {
                keyPressed[i] = 0
                keyStuck[i] = 0
                i++
            }
            invalidate()
        }
        // stop every sounding note
        i = 0
        // This runs even when the bounds blocked the shift, queuing 59 STOP jobs for indices 0
        // through 58.
        while (i <= 58) {
            Keyboard.soundPlayer.addJob(SoundThread.JobType.STOP, i, 0f, Instruments.instruments[0], Instruments.instruments[0], 0f, 0, 0, Keyboard.rowCount, Keyboard.keyWidth, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, Keyboard.sampleRate)
            i++
        }
    }

    /**
     * Plays a key, or only follows the touch height with its volume while it is held.
     *
     * @param sound       true if the key is already sounding and only its volume is updated
     * @param relativeKey index of the key
     * @param isBlackKey  whether the touch is on a black key
     * @param keyY        vertical touch position
     */
    private fun playKey(sound: Boolean, relativeKey: Int, isBlackKey: Boolean, keyY: Int, keyX: Float) {
        // relativeKey equal to keyCount passes this check; the per-key arrays have keyCount plus
        // 10 slots, so it stays in range as long as keyCount has not grown since they were made.
        if (relativeKey > keyCount || relativeKey < 0) {
            AppUtils.log("Playkey: relativekey was $relativeKey")
            return
        }
        this.keyY[relativeKey] = keyY
        val adj = Keyboard.keyWidth
        val freqRate = Keyboard.sampleRate
        var keySound = Keyboard.keyAlpha

        // With the orientation lock on, keys above Keyboard.screenHeight use keyScalePressed as
        // base volume; keys at or below it take the split instrument further down.
        if (Keyboard.orientationLocked && relativeKey > Keyboard.screenHeight) {
            keySound = Keyboard.keyScalePressed
        }
        // The refresh and the optional onSoundRestart callback run through
        // Keyboard.runInBackground on every call, both for new presses and held-key updates.
        Keyboard.runInBackground(Runnable {
            refresh(this@KeyboardWidget)
            if (onSoundRestart != null) {
                onSoundRestart!!.run()
            }
        })
        var totalVolume = 1f

        // the volume follows the height of the touch on the key
        if (Keyboard.isReducedVolume) {
            val volume: Float
            if (isBlackKey) {
                // Volume falls linearly as the touch moves up from the bottom of the black key,
                // reaching 0 at 1.3 key heights above it; with a black key height of 100, a touch
                // 65 pixels above its bottom gives 0.5.
                val baseHeight = Keyboard.screenHeight2 - keyBitmap.height
                volume = 1f - (baseHeight + blackKeyBitmap2.height - keyY).toFloat() / (blackKeyBitmap2.height * 1.3f)
            } else {
                // Example: screenHeight2 1000, key height 100, keyY 950 gives 1 - 50/130 ≈ 0.62;
                // keyY 870 gives 0.
                volume = 1f - (Keyboard.screenHeight2 - keyY).toFloat() / (keyBitmap.height * 1.3f)
                AppUtils.log("Reduced Volume: Height was " + Keyboard.screenHeight2 + " y was " + keyY + " and key height is " + keyBitmap.height + " resulting in " + volume)
            }
            // Negative results from touches high above the key become 0, silencing the note rather
            // than inverting it.
            totalVolume = Math.max(volume, 0f)

            if (sound) {
                // only change the volume if it has changed by more than 0.1f
                if (Math.abs(keyVolume[relativeKey] - keySound * totalVolume) > 0.1f) {
                    keySound = keySound * totalVolume
                    // keyVolume stores the scaled value last sent, so the next comparison is
                    // against what the player actually has, not the raw height factor.
                    keyVolume[relativeKey] = keySound
                    AppUtils.log("Playing: Adjusting Volume to " + totalVolume + " for " + relativeKey)

                    Keyboard.soundPlayer.adjustVolume(relativeKey, keySound)

                    if (recorder[0].isRecording) {
                        recorder[0].recordVolume(relativeKey, keySound)
                    }
                }
            }
        }

        // Held-key calls without reduced volume do nothing past this point; everything below runs
        // only for a new press.
        if (!sound) {
            // a note played 200 ms or more after the last one counts as a new one
            val currentPlayed = AppUtils.uptime()
            if (currentPlayed - lastNotePlayed > 200) {
                lastNotePlayed = currentPlayed
                Keyboard.subscriptionTime = Keyboard.subscriptionTime + 1
            }

            // lowestKeyDown starts at 1000 as a "no key down" marker, so the first press always
            // becomes the lowest and sets the bass key from its pitch, truncated to Int.
            if (relativeKey < lowestKeyDown) {
                AppUtils.log("Changing backing to " + relativeKey + "!")
                lowestKeyDown = relativeKey
                BackingTrack.setBassKeys(intArrayOf(keyPitch[relativeKey].toInt()))
            }

            // maxSuggestions counts every new press, unlike subscriptionTime, which counts only
            // presses spaced more than 200 ms apart.
            Keyboard.maxSuggestions = Keyboard.maxSuggestions + 1

            var mainInstrument: Instruments.Instrument = Instruments.instruments[0]
            var backingInstrument: Instruments.Instrument = Instruments.instruments[0]
            // Split keys pair the split instrument with instruments[0] as backing; other keys use
            // the selected instrument and take the dual instrument as backing only when
            // isSoundEnabled is true.
            if (Keyboard.orientationLocked && relativeKey <= Keyboard.screenHeight) {
                mainInstrument = Instruments.instruments[Keyboard.splitInstrumentIndex]
                backingInstrument = Instruments.instruments[0]
            } else {
                mainInstrument = Instruments.instruments[Keyboard.selectedInstrumentIndex]
                if (Keyboard.isSoundEnabled) {
                    backingInstrument = Instruments.instruments[Keyboard.dualInstrumentIndex]
                }
            }
            // Returning here skips playback, but the counters and lowestKeyDown above have already
            // been updated for this press.
            if (!mainInstrument.isAvailable) {
                return
            }
            if (!backingInstrument.isAvailable) {
                backingInstrument = Instruments.instruments[0]
            }
            val volume = keySound * totalVolume

            AppUtils.log("Playing $relativeKey with volume $volume rate " + keyPitch[relativeKey] * 1f + "0" + Keyboard.sessionKey)

            // The player gets the key pitch plus Keyboard.sessionKey, while the recorder below
            // gets the pitch without it.
            Keyboard.soundPlayer.addJob(SoundThread.JobType.PLAY, relativeKey, volume, mainInstrument, backingInstrument, keyPitch[relativeKey] * 1f + 0f + Keyboard.sessionKey, Keyboard.transposeStep, Keyboard.columnCount, Keyboard.rowCount, adj, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, freqRate)

            if (recorder[0].isRecording) {
                recorder[0].recordAction(SoundThread.JobType.PLAY, relativeKey, volume, mainInstrument, backingInstrument, keyPitch[relativeKey] * 1f + 0f, Keyboard.transposeStep, Keyboard.columnCount, Keyboard.rowCount, adj, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, freqRate)
            }

            // pitchbend of 1f means no bend; any other value rescales the key pitch right after
            // the play job, and the recorded bend again omits sessionKey.
            if (pitchbend != 1f) {
                Keyboard.soundPlayer.adjustPitch(relativeKey, keyPitch[relativeKey] * pitchbend + Keyboard.sessionKey)
                if (recorder[0].isRecording) {
                    recorder[0].recordPitchBend(relativeKey, keyPitch[relativeKey] * pitchbend)
                }
            }

            // recordingActive is a one-shot flag: the first new note played while it is set starts
            // recording and clears it.
            if (recordingActive) {
                startRecording()
                recordingActive = false
            }
        }
    }

    /**
     * Stops or releases a key on the player and recorder, and moves lowestKeyDown to the next held
     * key if this one was the lowest.
     */
    private fun releaseKey(key: Int) {
        // find the next lowest key that is still pressed
        if (key == lowestKeyDown) {
            lowestKeyDown = 1000
            var i = 0
            // The scan goes upward from 0 and stops at the first other pressed key by setting i to
            // keyCount; if none is found, lowestKeyDown stays 1000.
            while (i < keyCount) {
                if (keyPressed[i] != 0 && i != key) {
                    lowestKeyDown = i
                    i = keyCount
                }
                i++
            }
        }
        if (Keyboard.orientationLocked) {
            Keyboard.screenHeight
        }
        val jobType: SoundThread.JobType
        // Without sustain the note is stopped at once; with sustain nothing is sent to the player
        // here and only a RELEASE is recorded.
        if (!Keyboard.sustainEnabled) {
            Keyboard.soundPlayer.addJob(SoundThread.JobType.STOP, key, 0f, Instruments.instruments[0], Instruments.instruments[0], 0f, 0, 0, Keyboard.rowCount, Keyboard.keyWidth, 0, 0, Keyboard.sustainLevel, 0)
            if (!recorder[0].isRecording) {
                return
            }
            jobType = SoundThread.JobType.STOP
        } else {
            if (!recorder[0].isRecording) {
                return
            }
            jobType = SoundThread.JobType.RELEASE
        }
        // The recorded pitch field is the key index minus Keyboard.scrollSpeed, not a value from
        // keyPitch.
        recorder[0].recordAction(jobType, key, 0f, Instruments.instruments[0], Instruments.instruments[0], (key - Keyboard.scrollSpeed + 0).toFloat(), 0, 0, Keyboard.rowCount, Keyboard.keyWidth, 0, 0, Keyboard.sustainLevel, 0)
    }

    private fun loadSounds() {
        // Stores the sound handles returned by Sound.load for the four raw clips.
        one = Sound.load(context, R.raw.one)
        two = Sound.load(context, R.raw.two)
        three = Sound.load(context, R.raw.three)
        four = Sound.load(context, R.raw.four)
    }

    private fun toggleRecording() {
        // While recording, a press ends it; otherwise a countdown starts only if none is running
        // (countdown is -1) and requestTwoPermissions returns true.
        if (recorder[0].isRecording) {
            onRecordingStopped()
        } else if (countdown == -1 && AppUtils.requestTwoPermissions(context as Activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recordingButton!!.setSelected(true)

            // the actual recording starts at the end of the countdown
            countdown = 4
            countdownCanceled = false

            // Only one recorder is stopped: recorder 0 is checked first, and stopping runs on a
            // new thread that calls invalidator when done.
            if (recorder[0].playing.get()) {
                AppUtils.log("Stopping Recorder 0")
                val recorderRun = Runnable {
                    recorder[0].stopAll()
                    invalidator.run()
                }
                Thread(recorderRun).start()
            } else if (recorder[1].playing.get()) {
                AppUtils.log("Stopping Recorder 1")
                val recorderRun = Runnable {
                    recorder[1].stopAll()
                    invalidator.run()
                }
                Thread(recorderRun).start()
            } else {
                AppUtils.log("Recorder 0 wasn't playing back.")
                invalidator.run()
            }

            this.invalidate()

            if (showHints) {
                editHint?.dismiss(context as Activity)
                // downX picks the hint: 0 for a plain live recording, 1 after startRemix; for any
                // other value the old hint is dismissed and none replaces it.
                if (downX == 0) {
                    editHint = SlidePanel(context as Activity, Keyboard.createTextView(context, "<b>You are live!</b> Everything you play will be recorded! Press the button again to finish and save the recording!"), 20, 20000L, SlidePanel.PopupGravity.defaultGravity())
                }
                if (downX == 1) {
                    editHint = SlidePanel(context as Activity, Keyboard.createTextView(context, "<b>You are remixing!</b> Play along with your old recording! Press the record button again to finish the remix!"), 20, 20000L, SlidePanel.PopupGravity.defaultGravity())
                }
            }
        }
    }

    lateinit var KeyCountUpButton: BitmapItem
    lateinit var KeyCountDownButton: BitmapItem
    lateinit var FilterButton: BitmapItem
    lateinit var ReverbButton: BitmapItem
    lateinit var DelayButton: BitmapItem
    lateinit var ChorusButton: BitmapItem
    lateinit var startButton: BitmapItem
    lateinit var syncButton: BitmapItem
    lateinit var bassEnableButton: BitmapItem
    lateinit var panButton: BitmapItem
    lateinit var closeList: ArrayList<Runnable>
    /**
     * Recording mode: 0 for a plain recording, set to 1 by startRemix for a remix.
     */
    private var downX = 0
    /**
     * Uptime of the last press counted as a new note, compared against the 200 ms gap in playKey.
     */
    private var lastNotePlayed: Long = 0
    private var countdownCanceled: Boolean = false
    private var one = 0
    private var two = 0
    private var three = 0
    private var four = 0
    lateinit var dualButton: BitmapItem

    lateinit var lessonButton: BitmapItem
    lateinit var ChartsButton: BitmapItem
    lateinit var keyboardFontGrey: Paint
    lateinit var keyboardSmallFont: Paint
    lateinit var coinFont: Paint
    private var editHint: SlidePanel? = null
    private var isAnimating = false
    lateinit var chart: ChartsPanel

    private var recordingActive = false
    private var recordingButton: BitmapItem? = null
    /**
     * Index 0 is the active recorder; index 1 holds the copy made by startRemix.
     */
    lateinit var recorder: Array<Recorder>
    lateinit var parentView: View
    lateinit var keyBitmap: Bitmap
    lateinit var background: Bitmap
    lateinit var blackKeyBitmap2: Bitmap
    lateinit var backgroundBitmap2: Bitmap
    lateinit var keyNames: Array<String>
    internal lateinit var context: Context
    lateinit var keyPressed: IntArray
    lateinit var keyStuck: IntArray
    private var lowestKeyDown = 1000
    private val countdownTimer = Handler()
    /**
     * -1 means no countdown is running; toggleRecording sets it to 4 and refuses to start again
     * until it returns to -1.
     */
    private var countdown = -1
    /**
     * Multiplier applied to keyPitch; 1f means no bend.
     */
    private var pitchbend = 1f
    /**
     * These arrays are sized from keyCount when the widget is created, so a later change to
     * keyCount does not resize them.
     */
    private var keyVolume = FloatArray(keyCount + 10)
    private var keyY = IntArray(keyCount + 10)
    private var keyPitch = FloatArray(keyCount + 10)
    private var keyTypes = IntArray(keyCount + 10)
    private var keyX = FloatArray(keyCount + 10)
    /**
     * Runs after a recorder stops playback in toggleRecording, and directly when nothing was
     * playing.
     */
    private val invalidator = CountdownTicker(this)

    /**
     * Starts a remix of the last recording and shows how to go on.
     *
     * @param isDual  whether the old recording is repeated aligned to the full beat
     * @param message message kept for the remix
     */
    private fun startRemix(isDual: Boolean, message: String?) {
        AppUtils.log("KeyboardWidget: Remix pressed!")
        lastMessage = message
        // isAnimating holds the isDual choice and selects which hint or toast text is shown below.
        isAnimating = isDual
        downX = 1
        // recorder[0] playback is flagged off before its contents are copied into recorder[1].
        recorder[0].playing
                .set(false)
        // The old recording is kept in recorder[1] so that recorder[0] is free for the new take.
        recorder[1].copyFrom(recorder[0])
        recordingButton!!.setSelected(true)

        if (showHints) {

            if (isAnimating) {
                editHint?.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context, "<b>Make a remix</b><br> Press the <b>red record button</b> and play along with your first recording, which will be repeated over and over again at the full beat!"), 20, 40000L, SlidePanel.PopupGravity.defaultGravity())
            } else {
                editHint?.dismiss(context as Activity)

                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context, "<b>Make a remix</b><br> Press the <b>red record button</b> and play along with your first recording. Press it again and you will have made a remix!"), 20, 40000L, SlidePanel.PopupGravity.defaultGravity())
            }

        } else if (!isAnimating) {
            val toast = Toast.makeText(context, "Press Record to start Mixing!", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 10)
            toast.show()
        } else {
            val toast = Toast.makeText(context, "Press Record to start Mixing - your old recording will be repeated aligned to the full beat!", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 10)
            toast.show()
        }
    }

    /**
     * These values are shared by every KeyboardWidget instance.
     */
    companion object {
        var showHints = false
        var recordingLive = false
        var looping = false
        var selectedMode = 0
        private var lastMessage: String? = null
        var muted = false
        /**
         * Upper bound checked in playKey, and the base size of the per-key arrays.
         */
        private var keyCount = 0
    }
}
