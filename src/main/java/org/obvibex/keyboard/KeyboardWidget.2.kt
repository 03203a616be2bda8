/*
 * A custom View that draws and drives an on-screen keyboard. It maps touches to keys through the
 * keyX, keyTypes and keyPitch arrays, and bends the pitch of held keys from a wheel strip. Its
 * buttons toggle fade-in, demo playback and pitch bend, and switch the KeyboardDisplay mode, often
 * showing a SlidePanel hint. Every method reads layout and sound state through Keyboard.companion.
 * Pitch bend and demo playback share recorders[0], and each new hint replaces the one held in
 * editHint.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import app.util.AppUtils
import app.util.SlidePanel

/**
 * The constructor's context goes only to View; the lateinit context property that the methods cast
 * to Activity must be assigned before any of them runs, or an UninitializedPropertyAccessException
 * is thrown.
 */
class KeyboardWidget internal constructor(context: Context) : View(context) {
    /**
     * Holds the hint panel currently shown; each hint method dismisses it before storing a new
     * one, so the tracked panel never piles up.
     */
    private var editHint: SlidePanel? = null

    /**
     * Set when the user stops the demo, so a playback callback arriving afterwards does not clear
     * the button again.
     */
    internal var demointerrupted = false
    /**
     * hitTest only logs when this is zero and then carries on with the key search.
     */
    private var whiteKeyCount = 0
    internal lateinit var context: Context
    lateinit var parentView: View
    /**
     * Set to true by togglePitchBend and written directly by setLayoutDirty in the companion.
     */
    private var enabled = true
    /**
     * Multiplier applied to every held key's base pitch; 1f leaves the pitch unbent.
     */
    private var pitchbend = 1f
    /**
     * Pointer id of the finger that started bending, or -1 when none has; once claimed, that
     * pointer keeps bending even after it leaves the wheel area.
     */
    private var pitchbendFinger = -1
    /**
     * ***************************************************************************** BitmapItems **************************************************************************
     */
    lateinit var ReverbButton: BitmapItem
    lateinit var DelayButton: BitmapItem
    lateinit var FilterButton: BitmapItem
    lateinit var KeyCountUpButton: BitmapItem
    lateinit var KeyCountDownButton: BitmapItem
    lateinit var BackButton: BitmapItem
    internal lateinit var demoButton: BitmapItem
    lateinit var editButton: BitmapItem
    lateinit var playButton: BitmapItem
    lateinit var chart: ChartsPanel
    lateinit var fadeInButton: BitmapItem
    lateinit var pitchbendButton: BitmapItem
    /**
     * Only recorders[0] is used here, both for demo playback and for recording pitch bends.
     */
    lateinit var recorders: Array<Recorder>
    internal lateinit var display: KeyboardDisplay
    lateinit var keyBitmap: Bitmap
    lateinit var keyDownBitmap: Bitmap
    lateinit var blackKeyBitmap2: Bitmap
    lateinit var blackKeyDownBitmap: Bitmap

    /**
     * This is called to check if the user has selected a key
     */
    private fun hitTest(x: Int, y: Int): Pair<Int?, Boolean?> {
        // Returns the key index and a flag that is true for a black key or a miss (index -1) and
        // false for a white key.
        if (whiteKeyCount == 0) AppUtils.log("Impossible Keycount!")
        // Touches above the key area miss. For example, if getChordInversion() is 800 and
        // keyBitmap is 300 high, any y below 500 returns (-1, true).
        if (y < Keyboard.companion.getChordInversion() - keyBitmap!!.height) return Pair(-1, true)
        // Hit button
        if (Keyboard.companion.isSoundsLoaded() && x < scaleNautical(50)) return Pair(-1, true)
        var blackKeyDelta = 0f
        // Widens each black key's hit zone by 17% of its width on both sides; with a 100 px bitmap
        // the zone runs from keyX-17 to keyX+56+17.
        if (Keyboard.companion.getAdRetryCount() > 0) {
            blackKeyDelta = blackKeyBitmap2!!.width * 0.17f
        }
        // Black keys (type 2) are tested first because they lie over the white keys; the scan
        // covers 0..getTextSize()+1, which must stay below the array size of keyCount+10.
        for (key in 0..Keyboard.companion.getTextSize() + 1) if (keyTypes[key] == 2 && x > keyX[key] - blackKeyDelta && x < keyX[key]
            + blackKeyBitmap2!!.width * .56f
            + blackKeyDelta && y < Keyboard.companion.getChordInversion() - keyBitmap!!.height
            + blackKeyBitmap2!!.height
        )
            return Pair<Int?, Boolean?>(key, true)

        // White key types 1, 3, 4 and 5 are matched on x only, since y was already checked against
        // the key area; this range skips slots 0 and getTextSize()+1.
        for (key in 1..Keyboard.companion.getTextSize()) {
            if ((keyTypes[key] == 1 || keyTypes[key] == 3 || keyTypes[key] == 4 || keyTypes[key] == 5) && x > keyX[key] && x < keyX[key] + keyBitmap!!.width) return Pair<Int?, Boolean?>(
                key, false
            )
        }
        return Pair(-1, true)
    }

    /**
     * Acts when a touch lands in the wheel zone while pitch bend is on, or when the pointer is the
     * one that already claimed the bend.
     */
    private fun applyPitchBend(x: Int, y: Int, event: MotionEvent, pointerIndex: Int) {
        if (Keyboard.companion.isSoundsLoaded() && x > 0 && x < knotsToKmh(30) && y > knotsToKmhWithOffset(155) ||
            pitchbendFinger == event.getPointerId(pointerIndex)
        ) {
            // Dragging below the knotsToKmhWithOffset(220) line uses divisor 3.2, and dragging
            // above it uses 3.8. With scaleNautical(130)=130 and getChordCount()=2, a point 65 px
            // below gives 1-0.5/3.2/2*2=0.84375, while 65 px above gives about 1.13.
            if (y > knotsToKmhWithOffset(220)) pitchbend =
                1f - (y - knotsToKmhWithOffset(220)) / scaleNautical(
                    130
                ).toFloat() / 3.2f / 2f * Keyboard.companion.getChordCount() else pitchbend =
                1f - (y - knotsToKmhWithOffset(220)) / scaleNautical(
                    130
                ).toFloat() / 3.8f / 2f * Keyboard.companion.getChordCount()
            // The first pointer to bend claims the wheel, so later moves of that same finger keep
            // working outside the zone.
            if (pitchbendFinger == -1) pitchbendFinger = event.getPointerId(pointerIndex)
            // Only keys with keyStuck above zero are bent; their pitch is base*pitchbend plus the
            // getChatPosition() offset.
            for (key in 0..Keyboard.companion.getTextSize() + 1) {
                if (keyStuck[key] > 0) {
                    Keyboard.companion.getSoundThread().setPitch(
                        key,
                        keyPitch[key] * pitchbend + Keyboard.companion.getChatPosition()
                    )
                    // The recorded value leaves out the getChatPosition() term that the live pitch
                    // includes.
                    if (recorders!![0].isRecording()) recorders!![0].recordPitchBend(
                        key,
                        keyPitch[key] * pitchbend
                    )
                }
            }
        }
    }

    private fun toggleFadeIn() {
        if (fadeInButton!!.isSelected) {
            fadeInButton!!.isSelected = false
            // When the display is not showing FADE, this only brings the FADE mode back and
            // returns, without the sign flip or the redraw at the end.
            if (display.getCurrentMode() != KeyboardDisplay.DisplayMode.FADE) {
                display.setMode(KeyboardDisplay.DisplayMode.FADE)
                if (showHints) {
                    editHint?.dismiss(context as Activity)

                    editHint =
                        SlidePanel(
                            context as Activity,
                            Keyboard.companion.createTextView(
                                context,
                                "Tap again to disable the fade in effect, or use the display to change the fade time!"
                            ),
                            20,
                            4000,
                            SlidePanel.dp.getPanel()
                        )
                }
                return
            } else {
                display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
                // Negating keeps the magnitude and flips the sign on each toggle, for example 5
                // becomes -5 on disable and -5 becomes 5 on enable.
                Keyboard.companion.setMaxBpm(-Keyboard.companion.getMaxBpm())
                if (showHints) {
                    editHint?.dismiss(context as Activity)

                    editHint =
                        SlidePanel(
                            context as Activity,
                            Keyboard.companion.createTextView(context, "Fade in effect disabled."),
                            20,
                            4000,
                            SlidePanel.dp.getPanel()
                        )
                }
            }
        } else {
            if (showHints) {
                editHint?.dismiss(context as Activity)

                editHint = SlidePanel(
                    context as Activity,
                    Keyboard.companion.createTextView(
                        context,
                        "<b>Fade in effect:</b><br>" +
                                " All played notes will fade in, making them sound smoother!" +
                                " Use the \u25b2"
                                + " \u25bc arrows to change the fade in duration (max 20)."
                    ),
                    20,
                    10000,
                    SlidePanel.dp.getPanel()
                )
            }
            fadeInButton!!.isSelected = true
            Keyboard.companion.setMaxBpm(-Keyboard.companion.getMaxBpm())
            // Zero has no sign to flip, so it is raised to 1 and enabling always leaves a nonzero
            // value.
            if (Keyboard.companion.getMaxBpm() == 0) Keyboard.companion.setMaxBpm(1)
            display.setMode(KeyboardDisplay.DisplayMode.FADE)
        }
        this.invalidate()
    }

    /**
     * Starts or stops playing the demo song
     */
    private fun toggleDemo() {
        // The selection is flipped first, so the branch below reads the new state.
        demoButton!!.isSelected = !demoButton!!.isSelected
        this.invalidate()
        if (demoButton!!.isSelected) {
            // A demo starts only when the instrument at index getOctave() has a demoSong above
            // zero.
            if (Instruments.instruments.get(Keyboard.companion.getOctave()).demoSong > 0) try {
                recorders!![0].loadFromFile(
                    context,
                    "",
                    Instruments.instruments.get(Keyboard.companion.getOctave()).demoSong
                )
                // A manual stop of the last demo left demointerrupted set, as an interrupted playback
                // skips its callback.
                demointerrupted = false
                recorders!![0].startPlayback(Runnable {
                    // A manual stop sets demointerrupted, so a callback still to come leaves the button
                    // alone. The callback then clears the flag.
                    if (!demointerrupted) {
                        demoButton.isSelected = false
                        this@KeyboardWidget.postInvalidate()
                    }
                    demointerrupted = false
                }, null, false, this@KeyboardWidget)

                // Runs after startPlayback has registered the end-of-song callback.
                playRecorder(recorders!![0])
            } catch (e: Exception) {
            }
        } else {
            // Stops all playback on recorders[0], the same recorder pitch bend records into.
            recorders!![0].stopAll()
            // Set after stopAll(); the next start clears it.
            demointerrupted = true
        }
    }

    /**
     * Toggles pitch bend
     */
    private fun togglePitchBend() {
        // Below rank 7 this shows a panel on the root layout, leaves the button and settings
        // unchanged, and does not store the panel in editHint.
        if (Achievements.companion.getRanksLoaded() < 7) {
            (SlidePanel(
                context as Activity,
                Keyboard.companion.createTextView2(context, "<b>Pitch Bend distortion is unlocked at level 7!</b>"),
                20,
                4000,
                SlidePanel.dp.getRoot()
            ))
        } else {
            if (pitchbendButton!!.isSelected) {
                pitchbendButton!!.isSelected = false
                Keyboard.companion.setSoundsLoaded(false)
                // The wheel takes two key slots, so enabling lowers getTextSize() by 2 and
                // disabling adds them back; for example 20 becomes 18, then 20 again.
                Keyboard.companion.setTextSize(Keyboard.companion.getTextSize() + 2)
            } else {
                if (showHints) {
                    editHint?.dismiss(context as Activity)

                    editHint = SlidePanel(
                        context as Activity,
                        Keyboard.companion.createTextView(
                            context,
                            "<b>Pitch Bend:</b>" +
                                    " Twist the wheel up and down with your finger while you play to create distorted sounds!"
                        ),
                        20,
                        5000,
                        SlidePanel.dp.getPanel()
                    )
                }
                pitchbendButton!!.isSelected = true
                Keyboard.companion.setSoundsLoaded(true)
                Keyboard.companion.setTextSize(Keyboard.companion.getTextSize() - 2)
            }
            this.enabled = true
            // Re-runs onSizeChanged with getChordSize() and getChordInversion() as both the new
            // and the old width and height, after the key count has changed.
            this.onSizeChanged(
                Keyboard.companion.getChordSize(),
                Keyboard.companion.getChordInversion(),
                Keyboard.companion.getChordSize(),
                Keyboard.companion.getChordInversion()
            )
            this.invalidate()
        }
    }

    private fun showHelp() {
        // Ends the hosting activity through AppUtils; the cast throws if context is not an
        // Activity.
        AppUtils.finishActivity(context as Activity)
    }

    private fun openSettings() {
        val preferences = Intent().setClass(context, Settings::class.java)
        context.startActivity(preferences)
    }

    private fun openChat() {
        // The recording flag is set on Chat.helper before the Chat activity is started.
        Chat.helper.setRecording(true)
        context.startActivity(Intent().setClass(context, Chat::class.java))
    }

    /**
     * **************************************************************************** Instrument selector *********************************************************************
     */
    private fun showInstrumentSelector() {
        // Each selector switches the display mode and then, only when hints are on, replaces the
        // current hint panel.
        display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
        if (showHints) {
            editHint?.dismiss(context as Activity)

            editHint =
                SlidePanel(
                    context as Activity, Keyboard.companion.createTextView(
                        context,
                        "<b>Instrument selector</b>" +
                                "<br> Use the arrows \u25c0 \u25b6 to select a different instrument! If you collect more instruments in the music shop, you will find them here!"
                    ), 20, 10000, SlidePanel.dp.getPanel()
                )
        }
    }

    /**
     * **************************************************************************** Bass sound selector *********************************************************************
     */
    private fun showBassSelector() {
        display.setMode(KeyboardDisplay.DisplayMode.BASS)
        if (showHints) {
            editHint?.dismiss(context as Activity)

            editHint = SlidePanel(
                context as Activity, Keyboard.companion.createTextView(
                    context,
                    "<b>Accomodation selector</b>" +
                            "<br> Use the arrows \u25c0 \u25b6 to select automatic accomodation. You will hear it when <b>BASS</b> and <b>START</b> are pressed!"
                ), 20, 10000, SlidePanel.dp.getPanel()
            )
        }
    }

    /**
     * **************************************************************************** Music generator drum sound selector *********************************************************************
     */
    private fun showDrumSelector() {
        display.setMode(KeyboardDisplay.DisplayMode.DRUMS)
        if (showHints) {
            editHint?.dismiss(context as Activity)

            editHint =
                SlidePanel(
                    context as Activity, Keyboard.companion.createTextView(
                        context,
                        "<b>Drum selector</b>" +
                                "<br> Use the arrows \u25c0 \u25b6 to select your drums! Press <b>START</b> to hear them! If you collect more drums in the music shop, you will find them here!"
                    ), 20, 10000, SlidePanel.dp.getPanel()
                )
        }
    }

    /**
     * Per-key hold count; applyPitchBend bends only the entries above zero.
     */
    lateinit var keyStuck: IntArray
    /**
     * Sized keyCount+10 when the widget is built; indexes up to getTextSize()+1 must fit inside.
     */
    private var keyX = FloatArray(keyCount + 10)
    /**
     * Key kinds as hitTest reads them: 2 is black, and 1, 3, 4 and 5 are white.
     */
    private var keyTypes = IntArray(keyCount + 10)
    /**
     * Unbent base pitch per key; applyPitchBend scales it by pitchbend.
     */
    private var keyPitch = FloatArray(keyCount + 10)
    lateinit var keyboardFontGrey: Paint
    private var downX = 0

    /**
     * These fields are static, so showHints and lastMessage are shared by every widget instance.
     */
    companion object {
        private var lastMessage: String? = null
        private var showHints = false
        fun setMessage(m: String?) {
            lastMessage = m
        }

        fun setLayoutDirty(widget: KeyboardWidget, dirty: Boolean) {
            // Writes the widget's private enabled field, the same one togglePitchBend sets.
            widget.enabled = dirty
        }

        fun setTooltipsEnabled(visible: Boolean) {
            showHints = visible
        }

        fun refresh(widget: KeyboardWidget) {
            // Forwards to the widget's loadSounds().
            widget.loadSounds()
        }

        fun setSelectedIndex(widget: KeyboardWidget, index: Int) {
            // Stores the index in downX.
            widget.downX = index
        }

        fun showMessage(widget: KeyboardWidget, remix: Boolean, name: String?) {
            // Forwards both arguments to the widget's startRemix.
            widget.startRemix(remix, name)
        }
    }
}
