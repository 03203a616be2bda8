/*
 * A custom View that turns touch events into keyboard actions. When a finger goes down, it checks
 * the on-screen buttons, but only while the volume level is 0. It also notes whether the finger
 * starts a drag on one of four volume controls, and it plays or selects the key under the finger.
 * When a finger lifts, it releases the key. If that finger held the pitch bend, a background
 * thread eases the bend back to 1 and reapplies it to every sounding key. All other actions go to
 * handlePointerEvents. Per-pointer arrays, the drag-start fields and the volatile pitchbendfinger
 * carry state between events and that thread.
 */
package org.obvibex.keyboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.support.v4.view.MotionEventCompat
import android.view.MotionEvent
import android.view.View

/**
 * The lateinit fields must all be assigned before the first touch arrives. Otherwise Kotlin throws
 * UninitializedPropertyAccessException on the first access in onTouchEvent.
 */
class KeyboardWidget : View {

    private var demointerrupted = false
    private var currentsample: Note? = null
    private var countdown = -1
    private var countdowncanceled = false
    /**
     * Passed to display.showEditDialog when the display's edit area is tapped.
     */
    internal lateinit var context: Context
    lateinit var keyNames: Array<String>
    lateinit var keyNames2: Array<String>
    lateinit var keyNames3: Array<String>
    lateinit var background: Bitmap
    lateinit var knobBitmap: Bitmap
    lateinit var knobOffBitmap: Bitmap
    lateinit var knobHaloBitmap: Bitmap
    lateinit var keyPressedBitmap: Bitmap
    lateinit var parentView: View
    lateinit var chart: ChartView
    var bgkeyboard: Bitmap? = null
    internal lateinit var coinfont: Paint
    /**
     * Handed to the display's increaseValue, confirm and showEditDialog calls on each matching
     * tap.
     */
    internal lateinit var closelist: ArrayList<Runnable>

    /**
     * Its sub-buttons are hit-tested on every finger down. Its currentMode decides whether a key
     * tap plays a note or sets the split point.
     */
    internal lateinit var display: KeyboardDisplay

    // On-screen buttons
    internal lateinit var PitchbendButton: ScreenButton
    internal lateinit var Roto: ScreenButton
    internal lateinit var Vibra: ScreenButton
    internal lateinit var Echo: ScreenButton
    internal lateinit var FadeIn: ScreenButton
    internal lateinit var PlayButton: ScreenButton
    internal lateinit var EditButton: ScreenButton
    internal lateinit var BackButton: ScreenButton
    internal lateinit var KeyCountUp: ScreenButton
    internal lateinit var KeyCountDown: ScreenButton
    internal lateinit var SpeedUp: ScreenButton
    internal lateinit var SpeedDown: ScreenButton
    internal lateinit var ShiftUp: ScreenButton
    internal lateinit var ShiftDown: ScreenButton
    internal lateinit var Start: ScreenButton
    internal lateinit var Sync: ScreenButton
    internal lateinit var BassEnableButton: ScreenButton
    internal lateinit var ABButton: ScreenButton
    internal lateinit var ChangeKeyboard: ScreenButton
    internal lateinit var DemoButton: ScreenButton
    internal lateinit var SettingsButton: ScreenButton
    internal lateinit var Exit: ScreenButton
    internal lateinit var AchievementsButton: ScreenButton
    internal lateinit var Dual: ScreenButton
    internal lateinit var Split: ScreenButton
    internal lateinit var Reset: ScreenButton
    internal lateinit var ChatButton: ScreenButton
    internal lateinit var News: ScreenButton
    internal lateinit var Coin: ScreenButton
    internal lateinit var Charts: ScreenButton
    internal lateinit var HelpButton: ScreenButton
    internal lateinit var KeyboardButton: ScreenButton
    internal lateinit var MetronomFixButton: ScreenButton
    internal lateinit var InstrumentButton: ScreenButton
    internal lateinit var AccButton: ScreenButton
    internal lateinit var DrumsButton: ScreenButton
    /**
     * Nullable, so the hit test uses a safe call, and a missing button never matches.
     */
    private var recordingButton: ScreenButton? = null

    @Volatile
    internal var pitchbendfinger = -1

    // Last touch position per pointer id
    private val lastX = IntArray(101)
    /**
     * Indexed by event.getPointerId, so only pointer ids 0 to 100 fit in these arrays.
     */
    private val lastY = IntArray(101)

    // Volume control (1-4) each pointer started on, 0 for none
    private val pointerKey = IntArray(101)
    /**
     * The drag start point and the value of the chosen setting at that moment. There is one set
     * for all pointers, so a second volume drag overwrites the first one's start.
     */
    private var eventX = 0
    private var eventY = 0
    private var eventOldValue = 0f
    /**
     * Keys on the board only play while this is 0.
     */
    private var playback = 0

    // Transform touch inputs to keys
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is the index of the pointer that changed in this event, not its id. Arrays keyed by
        // finger id, pointerKey among them, go through event.getPointerId(pointerId).
        val pointerId = MotionEventCompat.getActionIndex(event)
        // Coordinates of the pointer that changed, truncated to whole pixels for the integer hit
        // tests.
        val xM = MotionEventCompat.getX(event, pointerId).toInt()
        val yM = MotionEventCompat.getY(event, pointerId).toInt()
        // Pressure is only logged. Size is passed on to playKey and handlePointerEvents.
        val pressure = event.getPressure(pointerId)
        val size = event.getSize(pointerId)
        AppUtils.log("Pressure: $pressure and ${event.getSize(pointerId)}")
        // Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match no matter which finger changed.
        val action = MotionEventCompat.getActionMasked(event)
        val pointerCount = event.pointerCount

        // Where the finger is relative to keys
        val therelativekey = hitTest(xM, yM)
        // hitTest returns a pair. The first value is a key index, with -1 meaning no key, as every
        // check below relies on. The second value goes to playKey.
        val key = therelativekey.first

        when (action) {

            // The first finger and each extra finger are handled the same way.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // On-screen button hit tests
                if (Keyboard.volumeLevel == 0) {
                    if (KeyCountUp.contains(xM, yM)) {
                        increaseKeyCount()
                    }
                    if (KeyCountDown.contains(xM, yM)) {
                        decreaseKeyCount()
                    }
                    if (SpeedUp.contains(xM, yM)) {
                        increaseSpeed()
                    }
                    if (SpeedDown.contains(xM, yM)) {
                        decreaseSpeed()
                    }
                    if (ShiftUp.contains(xM, yM)) {
                        shiftOctave(true)
                    }
                    if (ShiftDown.contains(xM, yM)) {
                        shiftOctave(false)
                    }
                    if (Sync.contains(xM, yM)) {
                        toggleStartMode()
                    }
                    if (Start.contains(xM, yM)) {
                        toggleRecording()
                    }
                    if (BassEnableButton.contains(xM, yM)) {
                        toggleBass()
                    }
                    if (ABButton.contains(xM, yM)) {
                        toggleDrumVariation()
                    }
                    if (ChangeKeyboard.contains(xM, yM)) {
                        advanceKeyboardType()
                    }
                    if (DemoButton.contains(xM, yM)) {
                        toggleDemo()
                    }
                    if (Dual.contains(xM, yM)) {
                        toggleDual()
                    }
                    if (Split.contains(xM, yM)) {
                        toggleSplit()
                    }
                    if (Reset.contains(xM, yM)) {
                        showResetDialog()
                    }
                    if (SettingsButton.contains(xM, yM)) {
                        openSettings()
                    }

                    if (Exit.contains(xM, yM)) {
                        exit()
                    }
                    if (HelpButton.contains(xM, yM)) {
                        toggleHelpMode()
                    }
                    if (KeyboardButton.contains(xM, yM)) {
                        showExternalKeyboardHint()
                    }
                    if (MetronomFixButton.contains(xM, yM)) {
                        showMetronomDialog()
                    }
                    // News opens the chat only while there is at least one news item.
                    if (News.contains(xM, yM) && Chat.helper.newsCount() > 0) {
                        openChat()
                    }
                    //Effects
                    if (Echo.contains(xM, yM)) {
                        toggleEcho()
                    }
                    if (Roto.contains(xM, yM)) {
                        toggleRotation()
                    }
                    if (Vibra.contains(xM, yM)) {
                        toggleVibrato()
                    }
                    if (FadeIn.contains(xM, yM)) {
                        toggleFadeIn()
                    }
                    if (PitchbendButton.contains(xM, yM)) {
                        togglePitchBend()
                    }
                    // Recorder buttons
                    if (recordingButton?.contains(xM, yM) == true) {
                        recordingButtonPressed()
                    }
                    if (PlayButton.contains(xM, yM)) {
                        togglePlayback()
                    }
                    if (EditButton.contains(xM, yM)) {
                        toggleEditMode()
                    }
                    if (InstrumentButton.contains(xM, yM)) {
                        showInstrumentSelector()
                    }
                    if (AccButton.contains(xM, yM)) {
                        showBassSelector()
                    }
                    if (DrumsButton.contains(xM, yM)) {
                        showDrumSelector()
                    }
                    // Display buttons
                    if (display.displayButton.contains(xM, yM)) {
                        // A tap in the edit area, even inside the display button, opens only the
                        // edit dialog below and does not also increase the value.
                        if (!display.displayEdit.contains(xM, yM)) {
                            display.increaseValue(closelist)
                        }
                    }
                    if (display.displayUp.contains(xM, yM)) {
                        display.stepForward()
                    }
                    if (display.displayOK.contains(xM, yM)) {
                        display.confirm(closelist)
                    }
                    if (display.displayEdit.contains(xM, yM)) {
                        display.showEditDialog(context, this, closelist)
                    }
                    // Down and Left both step backward, and Up and Right both step forward.
                    if (display.displayDown.contains(xM, yM)) {
                        display.stepBackward()
                    }
                    if (display.displayLeft.contains(xM, yM)) {
                        display.stepBackward()
                    }
                    if (display.displayRight.contains(xM, yM)) {
                        display.stepForward()
                    }
                    // Enable volume mode
                    if (xM > scale(185) && xM < scale(235) && yM > scale2(100) && yM < scale2(180)) {
                        AppUtils.log("Volume button start on $pointerId")
                        eventX = xM
                        eventY = yM
                        // The code is stored by pointer id, not index, so later move events for
                        // this finger can find which control it drags.
                        pointerKey[event.getPointerId(pointerId)] = 1
                        eventOldValue = Keyboard.keyAlpha.toFloat()
                    }
                    if (xM > scale(245) && xM < scale(295) && yM > scale2(100) && yM < scale2(180)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 2
                        // Codes map to settings as follows: 2 to keyScalePressed, 3 to
                        // keyAlphaPressed and 4 to keyScale. Each start value is kept as a float.
                        eventOldValue = Keyboard.keyScalePressed
                    }
                    if (xM > scale(185) && xM < scale(235) && yM > scale2(190) && yM < scale2(270)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 3
                        eventOldValue = Keyboard.keyAlphaPressed.toFloat()
                    }
                    if (xM > scale(245) && xM < scale(295) && yM > scale2(190) && yM < scale2(270)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 4
                        eventOldValue = Keyboard.keyScale
                    }
                }
                // Play notes on the board
                if (key > -1 && playback == 0) {
                    // In SPLIT1 mode the tap picks the split point. The key goes into keyHeight2,
                    // the mode moves to SPLIT2 and no note is played.
                    if (display.currentMode == KeyboardDisplay.DisplayMode.SPLIT1) {
                        Keyboard.keyHeight2 = key
                        display.setMode(KeyboardDisplay.DisplayMode.SPLIT2)
                        Split.setSelected(true)
                        invalidate()
                    } else {
                        playKey(false, key, therelativekey.second, yM, size)
                    }
                    // The touch position is stored in either branch, keyed by pointer id.
                    lastX[event.getPointerId(pointerId)] = xM
                    lastY[event.getPointerId(pointerId)] = yM

                    // Drawing a key as pressed only happens with notifications on, matching
                    // releaseKey on finger up.
                    if (Keyboard.isNotificationsOn()) {
                        pressKey(key)
                        invalidate()
                    }
                }
                // Called on every down, including taps on buttons or off the keys.
                applyPitchBend(xM, yM, event, pointerId)
            }

            // Detect all finger offs
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Clearing the code stops any further moves of this pointer from changing a volume
                // setting.
                pointerKey[event.getPointerId(pointerId)] = 0
                AppUtils.log("Volume button end on $pointerId")

                if (key > -1) {
                    // releaseKey2 runs for every key lift, whereas releaseKey runs only with
                    // notifications on, mirroring pressKey.
                    releaseKey2(key)
                    if (Keyboard.isNotificationsOn()) {
                        releaseKey(key)
                        invalidate()
                    }
                    // Positions are reset only when the finger lifts over a key. Lifting off the
                    // board leaves the last values in place.
                    lastX[event.getPointerId(pointerId)] = 0
                    lastY[event.getPointerId(pointerId)] = 0
                }
                // Reset pitchbend
                if (event.getPointerId(pointerId) == pitchbendfinger) {
                    // This is set to -1 before the thread starts, so the loop conditions hold from
                    // the first step.
                    pitchbendfinger = -1
                    // The thread moves pitchbend 0.01 toward 1 about every 18 ms. For example, 1.2
                    // takes about 20 steps, or at least 360 ms. An interrupted sleep is ignored
                    // and only shortens that step.
                    object : Thread() {
                        override fun run() {
                            // This loop handles a bend above 1. If float rounding takes it just
                            // below 1, the next loop steps it back up.
                            while (pitchbend > 1f && pitchbendfinger == -1) {
                                pitchbend -= 0.01f
                                try {
                                    Thread.sleep(18)
                                } catch (e: Exception) {
                                }

                                AppUtils.log("Pitchbend is: " + pitchbend)
                                // The range is inclusive up to textSize + 1, so keystuck and
                                // keyPitch need at least textSize + 2 entries. Only keys with
                                // keystuck above 0 are retuned.
                                for (kb in 0..Keyboard.textSize + 1) {
                                    if (keystuck[kb] > 0) {
                                        // The sound gets the bent pitch plus sessionKey, while the
                                        // recorder stores the bent pitch without sessionKey.
                                        Keyboard.soundPlayer.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
                                        // Update pitch bend
                                        if (recorder[0].isRecording)
                                            recorder[0].recordPitchBend(kb, keyPitch[kb] * pitchbend)
                                    }
                                }
                            }
                            // This loop handles a bend below 1, with the same step size, timing
                            // and per-key update as the loop above.
                            while (pitchbend < 1f && pitchbendfinger == -1) {
                                pitchbend += 0.01f
                                try {
                                    Thread.sleep(18)
                                } catch (e: Exception) {
                                }

                                AppUtils.log("Pitchbend is: " + pitchbend)
                                for (kb in 0..Keyboard.textSize + 1) {
                                    if (keystuck[kb] > 0) {
                                        Keyboard.soundPlayer.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
                                        if (recorder[0].isRecording)
                                            recorder[0].recordPitchBend(kb, keyPitch[kb] * pitchbend)
                                    }
                                }
                            }
                            // After the loops, unless a new finger has taken over, the bend is set
                            // to exactly 1, because repeated 0.01 float steps can stop just short
                            // of or past it.
                            if (pitchbendfinger != -1) return
                            pitchbend = 1f
                            // A final pass applies the exact value 1 to every held key and records
                            // it if recording is on.
                            for (kb in 0..Keyboard.textSize + 1) {
                                if (keystuck[kb] > 0) {
                                    Keyboard.soundPlayer.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
                                    if (recorder[0].isRecording)
                                        recorder[0].recordPitchBend(kb, keyPitch[kb] * pitchbend)
                                    AppUtils.log("Pitchbend is: " + pitchbend + " adjusting to " + (keyPitch[kb] * pitchbend + Keyboard.sessionKey))
                                }
                            }
                        }
                    }.start()
                }
            }
            else -> handlePointerEvents(event, pointerCount, size)
        }
        // Called after every event, whichever action it was.
        Keyboard.updatePlayTime()
        // Returning true consumes the event, so Android keeps delivering the rest of the gesture
        // to this view.
        return true
    }
}
