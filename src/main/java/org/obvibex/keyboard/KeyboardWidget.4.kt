/*
 * Handles the keyboard toolbar actions on a custom view: start and recording mode, key range
 * length, drum speed and variation, bass line, and dual and split play. Each handler changes
 * shared static state on Keyboard and BackingTrack, sets its button's selection and the display
 * mode, and calls invalidate to redraw. When showHints is set, every handler first dismisses the
 * hint panel held in editHint and then stores a new one, so only one hint is held at a time. The
 * lateinit buttons, display and context must be assigned before any handler runs, and context must
 * be an Activity because each hint casts it.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import app.util.AppUtils
import app.util.SlidePanel

class KeyboardWidget : View {
    /**
     * Its selection state decides which branch toggleStartMode takes; reading it before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var startButton: ClickAction
    lateinit var bassEnableButton: ClickAction
    lateinit var dualButton: ClickAction
    lateinit var splitButton: ClickAction
    /**
     * The most recently shown hint panel, or null before the first hint; each handler dismisses it
     * before replacing it.
     */
    private var editHint: SlidePanel? = null
    var chart: ChartView? = null
    /**
     * Flipped by toggleStartMode before its branches test it, so the branches see the new value.
     */
    private var recordingActive = false
    var parentView: View? = null
    lateinit var display: KeyboardDisplay
    var keyNames2: Array<String>? = null
    var keyNames3: Array<String>? = null
    var knob: Bitmap? = null
    var knobOff: Bitmap? = null
    var knobHalo: Bitmap? = null
    /**
     * Cast to Activity for every hint panel; any other Context type makes those casts throw
     * ClassCastException.
     */
    internal lateinit var context: Context
    var keyPressed: IntArray? = null
    var keyStuck: IntArray? = null
    var instrumentButton: ClickAction? = null
    private var enabled = true

    /**
     * Turning the flag off runs neither branch and only redraws. Turning it on with startButton
     * selected shows the pause hint and calls toggleRecording; with startButton unselected it only
     * shows the synchronous-start hint.
     */
    private fun toggleStartMode() {
        recordingActive = !recordingActive
        invalidate()
        if (recordingActive && startButton.isSelected) {
            if (Companion.showHints) {
                // Dismissing first keeps an older panel from staying on screen once editHint no
                // longer refers to it.
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Short pause</b><br> As soon as you hit the next note, the rhythm will set in again!") as View,
                        20, 10000, SlidePanel.CENTER_OVERLAY)
            }
            // Reached only when recording was just switched on while startButton is selected.
            toggleRecording()
        } else if (recordingActive && !startButton.isSelected) {
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Syncronous start</b><br> As soon as you hit a note, the rhythm will set in automatically!") as View,
                        20, 10000, SlidePanel.CENTER_OVERLAY)
            }
        }
    }

    /**
     * Grows Keyboard.textSize by 2 only while the result stays below keyCount. For example, 20
     * with keyCount 23 becomes 22, but 22 stays, since 24 is not below 23. While keyCount holds 0,
     * nothing changes.
     */
    private fun increaseLength() {
        if (Keyboard.textSize + 2 < Companion.keyCount) {
            Keyboard.textSize = Keyboard.textSize + 2
            // The keys are laid out at the new length before onSizeChanged runs. onSizeChanged
            // then gets chordSize and chordInversion as both the new and the old dimensions.
            layoutKeys()
            enabled = true
            onSizeChanged(Keyboard.chordSize, Keyboard.chordInversion, Keyboard.chordSize, Keyboard.chordInversion)
            invalidate()
        }
    }

    private fun decreaseLength() {
        // Shrinks by 2 only while the value is above 15, so the lowest value reached depends on
        // parity: 17 goes to 15, and 16 goes to 14.
        if (Keyboard.textSize > 15) {
            Keyboard.textSize = Keyboard.textSize - 2
            layoutKeys()
            enabled = true
            onSizeChanged(Keyboard.chordSize, Keyboard.chordInversion, Keyboard.chordSize, Keyboard.chordInversion)
            invalidate()
        }
    }

    private fun increaseDrumSpeed() {
        // Rounds dpi down to a multiple of 5 before stepping up, so 123 becomes 125 and 125
        // becomes 130. Because the guard only requires dpi below 296, 295 still steps to 300.
        if (Keyboard.dpi < 296) {
            Keyboard.setRank(Keyboard.dpi / 5 * 5 + 5)
            // Keyboard.dpi is read again after setRank and passed to BackingTrack as a float.
            BackingTrack.setSpeed(Keyboard.dpi.toFloat())
            invalidate()
        }
        // Outside the guard, so the hint also appears when the speed is already at its limit.
        if (Companion.showHints) {
            if (editHint != null) editHint!!.dismiss(context as Activity)
            editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                    "<b>Drum speed</b><br>Increase the drum speed. As soon as you hit <b>START</b>, you will hear it!") as View,
                    20, 3000, SlidePanel.RIGHT_OVERLAY)
        }
    }

    private fun decreaseDrumSpeed() {
        // Also rounds down to a multiple of 5 first, so 123 becomes 115 and 7, 8 or 9 become 0. At
        // 6 or below, nothing changes but the hint.
        if (Keyboard.dpi > 6) {
            Keyboard.setRank(Keyboard.dpi / 5 * 5 - 5)
            BackingTrack.setSpeed(Keyboard.dpi.toFloat())
            invalidate()
        }
        if (Companion.showHints) {
            if (editHint != null) editHint!!.dismiss(context as Activity)
            editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                    "<b>Drum speed</b><br>Decrease the drum speed. As soon as you hit <b>START</b>, you will hear it!") as View,
                    20, 3000, SlidePanel.RIGHT_OVERLAY)
        }
    }

    private fun toggleDrumVariation() {
        // Flipped before the two hint checks below, so exactly one of them matches the new value.
        BackingTrack.isAlternate = !BackingTrack.isAlternate
        invalidate()
        if (Companion.showHints && BackingTrack.isAlternate) {
            if (editHint != null) editHint!!.dismiss(context as Activity)
            editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                    "<b>Drum Variation B</b><br>As soon as you hit <b>START</b>, you will hear the selected drum pattern in their 2nd style.") as View,
                    20, 10000, SlidePanel.CENTER_OVERLAY)
        }
        if (Companion.showHints && !BackingTrack.isAlternate) {
            if (editHint != null) editHint!!.dismiss(context as Activity)
            editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                    "<b>Drum Variation A</b><br>As soon as you hit <b>START</b>, you will hear the selected drum pattern in their normal style.") as View,
                    20, 10000, SlidePanel.CENTER_OVERLAY)
        }
    }

    private fun toggleBass() {
        // Disabling clears the button and turns BackingTrack off without changing the display
        // mode. Enabling shows its hint first, then selects the button, turns BackingTrack on and
        // switches the display to BASS.
        if (bassEnableButton.isSelected) {
            bassEnableButton.selected = false
            BackingTrack.setEnabled(false)
            invalidate()
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Acommodation disabled</b> The baseline is disabled, but you can still hear the drums.") as View,
                        20, 6000, SlidePanel.CENTER_OVERLAY)
            }
        } else {
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Acommodation enabled:</b><br> As soon as you press <b>START</b>, the drums will be accomodated by a baseline. Use the ◀ ▶ arrows to change the baseline!") as View,
                        20, 10000, SlidePanel.CENTER_OVERLAY)
            }
            bassEnableButton.selected = true
            BackingTrack.setEnabled(true)
            display.setMode(KeyboardDisplay.DisplayMode.BASS)
            invalidate()
        }
    }

    private fun toggleDual() {
        // The dual toggle has three outcomes. Selected while the display shows another mode only
        // brings the display back to DUAL. Selected while the display shows DUAL turns dual off.
        // Unselected turns dual on.
        if (dualButton.isSelected) {
            if (display.currentMode != KeyboardDisplay.DisplayMode.DUAL) {
                AppUtils.log("Back to Dual")
                if (Companion.showHints) {
                    if (editHint != null) editHint!!.dismiss(context as Activity)
                    editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                            "Use the arrows ◀ ▶ to select the 2nd instrument. Press the button again to disable dual mode!") as View,
                            20, 7000, SlidePanel.CENTER_OVERLAY)
                }
                display.setMode(KeyboardDisplay.DisplayMode.DUAL)
                // Returning here leaves the button selected and Keyboard.keyPressed unchanged.
                return
            }
            dualButton.selected = false
            // Keyboard.keyPressed tracks the dual state: false here, true when dual is turned on
            // below.
            Keyboard.keyPressed = false
            display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "Dual mode disabled.") as View,
                        20, 3000, SlidePanel.CENTER_OVERLAY)
            }
        } else {
            dualButton.selected = true
            Keyboard.keyPressed = true
            display.setMode(KeyboardDisplay.DisplayMode.DUAL)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Dual Mode:</b> Play two instruments at one time!  Use the arrows ◀ ▶ to select the 2nd instrument!") as View,
                        20, 7000, SlidePanel.CENTER_OVERLAY)
            }
        }
    }

    private fun toggleSplit() {
        // When split is on and the display shows SPLIT1 or SPLIT2, the split is turned off and the
        // display returns to INSTRUMENT. When split is on and the display shows any other mode,
        // the display moves to SPLIT2 and the split stays on.
        if (Keyboard.hasFocus) { // split mode is on
            if (display.currentMode == KeyboardDisplay.DisplayMode.SPLIT1 || display.currentMode == KeyboardDisplay.DisplayMode.SPLIT2) {
                splitButton.selected = false
                Keyboard.hasFocus = false
                if (Companion.showHints) {
                    if (editHint != null) editHint!!.dismiss(context as Activity)
                    editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                            "Split mode disabled.") as View,
                            20, 3000, SlidePanel.CENTER_OVERLAY)
                }
                if (display.currentMode == KeyboardDisplay.DisplayMode.SPLIT2 || display.currentMode == KeyboardDisplay.DisplayMode.SPLIT1) display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
                return
            }
            // Reached only with split on while the display shows a mode other than SPLIT1 or
            // SPLIT2.
            display.setMode(KeyboardDisplay.DisplayMode.SPLIT2)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "Select the instrument for the left side with the arrows ◀ ▶ on the display. Tap the button again to disable split mode.") as View,
                        20, 15000, SlidePanel.CENTER_OVERLAY)
            }
        } else { // enable
            // Enabling sets only the Keyboard.hasFocus flag and the display mode; splitButton's
            // selection is not changed on this path.
            Keyboard.hasFocus = true
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(context as Activity)
                editHint = SlidePanel(context as Activity, Keyboard.createTextView(context,
                        "<b>Split keyboard:</b><br> Press a keyboard key to select where the keyboard shall be split. After this, you can select the instrument for the left side with the arrows ◀ ▶ on the display!") as View,
                        20, 20000, SlidePanel.CENTER_OVERLAY)
            }
            // Moves the display to SPLIT1, unless it already shows SPLIT1, in which case it goes
            // to INSTRUMENT.
            display.setMode(if (display.currentMode != KeyboardDisplay.DisplayMode.SPLIT1) KeyboardDisplay.DisplayMode.SPLIT1 else KeyboardDisplay.DisplayMode.INSTRUMENT)
        }
    }

    /**
     * Both fields are private, so only this class can change them. While showHints stays false, no
     * hint panel is created.
     */
    companion object {
        private var showHints = false
        // upper bound for the value raised by increaseLength
        private var keyCount = 0
    }
}
