/*
 * A custom Android view that turns touches and hardware key presses into calls to play and release
 * numbered keys. It also resets, cycles and drags the shared settings held as static fields on
 * Keyboard, and opens popups for resetting and for sharing recordings. Touches are tracked per
 * pointer id in lastX, lastY and pointerKey: a pointer either drags one of four settings through
 * adjustSetting or slides between keys found by hitTest. After a setting changes, the code calls
 * layoutKeys, then onSizeChanged, then invalidate, so layout is rebuilt before the next draw. Key
 * lookups and per-key state share arrays sized from the companion keyCount.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Pair
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.util.Logger
import app.util.Popup
import app.util.PopupMenu
import app.util.SlidePanel
import org.obvibex.keyboardpro.R
import kotlin.math.max
import kotlin.math.min

/**
 * Per-key arrays are indexed by key position, while lastX, lastY and pointerKey are indexed by
 * MotionEvent pointer id.
 */
class KeyboardWidget(context: Context) : View(context) {
    internal lateinit var context: Context
    internal lateinit var display: KeyboardDisplay
    /**
     * Index 0 is the recording that the share menu acts on, and index 1 is the one stopped when
     * edit mode starts; the reset stops both.
     */
    lateinit var recorder: Array<Recorder>
    lateinit var background: Bitmap
    lateinit var backgroundBitmap2: Bitmap
    lateinit var keyNames2: Array<String?>
    lateinit var keyNames3: Array<String?>
    /**
     * A value above zero means this pointer drags setting 1 to 4 in adjustSetting instead of
     * playing keys, and zero means it plays keys.
     */
    private val pointerKey = IntArray(101)
    private val lastX = IntArray(101)
    private val lastY = IntArray(101)
    lateinit var keyNames: Array<String?>
    private var editHint: SlidePanel? = null
    internal lateinit var closelist: ArrayList<Runnable>
    lateinit var EditButton: BitmapItem
    /**
     * eventX, eventY and eventOldValue are the baseline for a setting drag: the new value is
     * eventOldValue plus the x and y movement, each divided by 240, clamped to 0..1.
     */
    private var eventX = 0
    private var eventY = 0
    private var eventOldValue = 0f
    /**
     * Set to 10 when a sliding pointer releases a key while notifications are on.
     */
    private var recentChange = 0

    /**
     * Nothing changes until OK is pressed, because the defaults are only written inside the
     * handler passed to the Popup.
     */
    private fun showResetDialog() {
        val handler: Runnable = Runnable {
            Keyboard.mRetryCount = -5
            Keyboard.mKeyCount = 22
            Keyboard.mCursorIndex = 0
            Keyboard.mShowDelay = false
            Keyboard.mShowHighlight = false
            Keyboard.mPageIndex = -1
            Keyboard.mLanguageIndex = -1
            Keyboard.mReleasePedal = -1
            Keyboard.mChartCount = -1
            Keyboard.mNoteBoundaries = 50
            Keyboard.mNotationMode = 50
            Keyboard.mVibrateStrength = 50
            Keyboard.mRepeatCount = 50
            Keyboard.mKeyAlphaReleased = 1
            Keyboard.mKeyAlphaPressed = 2
            Keyboard.mRecentKeys = 2
            Keyboard.mFingering = 1
            Keyboard.mKeyHeight = 1
            display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            // Both recorders stop playing and recording before the layout is rebuilt with the
            // restored key count.
            recorder[0].stopAll()
            recorder[0].stopRecording(true)

            recorder[1].stopAll()
            recorder[1].stopRecording(true)
            Keyboard.mKeyHeight2 = -1
            Keyboard.mScaleX = 0.8f
            Keyboard.mScaleY = 0.8f
            Keyboard.mScaleFactor = 0.8f
            Keyboard.mOffsetY = 0.8f
            Keyboard.mCursorIndex = 160
            Keyboard.mNumberMode = false
            Keyboard.mVibrateEnabled = false
            // onSizeChanged gets the stored screen size as both the new and the old size, so
            // size-dependent layout is redone without a real resize.
            layoutKeys()
            layoutDirty = true
            onSizeChanged(
                Keyboard.mScreenWidth,
                Keyboard.mScreenHeight2,
                Keyboard.mScreenWidth,
                Keyboard.mScreenHeight2
            )
            invalidate()
            // Runs last, after all fields are reset and redrawn.
            setSync(false)
        }

        val cancelText = Keyboard.getStringResource(R.string.Cancel)
        val popup: Popup = Popup(
            context, closelist,
            Keyboard.getStringResource(R.string.Reset),
            Keyboard.getStringResource(R.string.OK),
            handler, cancelText, null
        )
        popup.addImage(context, R.drawable.info, 60, 60)
    }

    private fun toggleEditMode() {
        // The two buttons switch the display between INSTRUMENT and EDIT.
        if (EditButton.isSelected) {
            EditButton.setSelected(false)
            display.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            invalidate()
        } else {
            // Entering edit stops playback of recorder 1 and deselects PlayButton, so playing and
            // editing are not selected together.
            recorder[1].stopAll()
            PlayButton.setSelected(false)
            EditButton.setSelected(true)
            display.setMode(KeyboardDisplay.DisplayMode.EDIT)

            if (showHints) {
                // Any earlier hint is dismissed first, so only one SlidePanel from this method
                // stays on screen.
                if (editHint != null) {
                    editHint!!.dismiss(context as Activity)
                }

                editHint = SlidePanel(
                    context as Activity,
                    Keyboard.createTextView(
                        context,
                        "<b>Edit recording:</b><br> Use this button to make remixes, export, or delete your recordings! Choose a recording with the ▲ ▼ arrows and then tap on the display to start editing!"
                    ),
                    20,
                    20000,
                    SlidePanel.dp.gravity
                )
            }
        }
    }


    // Slot n holds the hardware key code bound to key position n
    fun indexOfKeyCode(keyCode: Int): Int {
        // The table is rebuilt on every call; slot 0 is left alone. Slots run in pairs of two
        // physical keys: digit and letter row (1/Q, 2/W, …, 0/P), then home and bottom rows (A/Z,
        // S/X, …, L/period).
        keyCodes[1] = KeyEvent.KEYCODE_1
        keyCodes[2] = KeyEvent.KEYCODE_Q
        keyCodes[3] = KeyEvent.KEYCODE_2
        keyCodes[4] = KeyEvent.KEYCODE_W
        keyCodes[5] = KeyEvent.KEYCODE_3
        keyCodes[6] = KeyEvent.KEYCODE_E
        keyCodes[7] = KeyEvent.KEYCODE_4
        keyCodes[8] = KeyEvent.KEYCODE_R
        keyCodes[9] = KeyEvent.KEYCODE_5
        keyCodes[10] = KeyEvent.KEYCODE_T
        keyCodes[11] = KeyEvent.KEYCODE_6
        keyCodes[12] = KeyEvent.KEYCODE_Y
        keyCodes[13] = KeyEvent.KEYCODE_7
        keyCodes[14] = KeyEvent.KEYCODE_U
        keyCodes[15] = KeyEvent.KEYCODE_8
        keyCodes[16] = KeyEvent.KEYCODE_I
        keyCodes[17] = KeyEvent.KEYCODE_9
        keyCodes[18] = KeyEvent.KEYCODE_O
        keyCodes[19] = KeyEvent.KEYCODE_0
        keyCodes[20] = KeyEvent.KEYCODE_P
        keyCodes[21] = KeyEvent.KEYCODE_A
        keyCodes[22] = KeyEvent.KEYCODE_Z
        keyCodes[23] = KeyEvent.KEYCODE_S
        keyCodes[24] = KeyEvent.KEYCODE_X
        keyCodes[25] = KeyEvent.KEYCODE_D
        keyCodes[26] = KeyEvent.KEYCODE_C
        keyCodes[27] = KeyEvent.KEYCODE_F
        keyCodes[28] = KeyEvent.KEYCODE_V
        keyCodes[29] = KeyEvent.KEYCODE_G
        keyCodes[30] = KeyEvent.KEYCODE_B
        keyCodes[31] = KeyEvent.KEYCODE_H
        keyCodes[32] = KeyEvent.KEYCODE_N
        keyCodes[33] = KeyEvent.KEYCODE_J
        keyCodes[34] = KeyEvent.KEYCODE_M
        keyCodes[35] = KeyEvent.KEYCODE_K
        keyCodes[36] = KeyEvent.KEYCODE_COMMA
        keyCodes[37] = KeyEvent.KEYCODE_L
        keyCodes[38] = KeyEvent.KEYCODE_PERIOD
        // In mode 1, idx walks key positions while n walks table slots. A type-2 key, or a type-1
        // key followed by a type-2 key, uses one slot, and any other uses two. If key 0 is type 1,
        // slot 1 is skipped. Example: with types 1, 2, slot 2 (Q) maps to 0 and slot 3 (2) maps to
        // 1.
        if (Keyboard.mshiftMode == 1) {
            var n = 1
            if (keyTypes[0] == 1) n++
            var idx = 0
            val last = keyCount
            // A negative keyCount skips the walk and returns -1.
            if (last >= 0) {
                while (n <= keyCount) {
                    if (keyCode == keyCodes[n]) return idx
                    if (keyTypes[idx] == 2 || (keyTypes[idx] == 1 && keyTypes[idx + 1] == 2)) n++ else n += 2
                    // The walk stops after the last key position, even if slots remain.
                    if (idx == last) return -1
                    idx++
                }
                return -1
            }
        } else if (Keyboard.mshiftMode > 1) {
            // Modes above 1 check only even slots and return half the slot. For example, KEYCODE_Q
            // at slot 2 gives 1 and KEYCODE_W at slot 4 gives 2.
            var j = 2
            while (j <= keyCount) {
                if (keyCode == keyCodes[j]) return j / 2
                j += 2
            }
        }
        return -1
    }

    /**
     * Cycles mshiftMode 1 to 2 to 3 and back to 1. Entering mode 1 scales mKeyCount by 1.75 and
     * entering mode 2 scales it by 4/7, the inverse, so 28 becomes 16 and then 28 again. Mode 3
     * keeps the count. The result is laid out, redrawn and saved.
     */
    fun advanceKeyboardType() {
        Keyboard.mshiftMode++
        if (Keyboard.mshiftMode > 3) Keyboard.mshiftMode = 1
        if (Keyboard.mshiftMode == 1) Keyboard.mKeyCount = (Keyboard.mKeyCount * 1.75).toInt()
        if (Keyboard.mshiftMode == 2) {
            Logger.log("Init K: Changing Keyboard Type to 1. Keycount was 1 ${Keyboard.mKeyCount}")
            Keyboard.mKeyCount = (Keyboard.mKeyCount * (4.0 / 7.0)).toInt()
            Logger.log("Init K: Changing Keyboard Type to 1. Keycount was 2 ${Keyboard.mKeyCount}")
        }
        display.setMode(KeyboardDisplay.DisplayMode.KEYBOARDTYPE)
        layoutKeys()
        onSizeChanged(Keyboard.mScreenWidth, Keyboard.mScreenHeight2, Keyboard.mScreenWidth, Keyboard.mScreenHeight2)
        invalidate()
        Keyboard.saveSettings("")
    }

    /**
     * The change1Delta and change2Delta arguments get the pointer's absolute x and y, and the
     * eventX and eventY baseline is subtracted here. Example: a baseline of 0.5, dragged 60 px
     * right and 60 px down, gives 0.5 + 0.25 + 0.25 = 1.0.
     */
    fun adjustSetting(
        change: Int,
        change1Delta: Int,
        change2Delta: Int
    ) {
        if (change == 1) {
            Keyboard.mScaleX =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            val k = Keyboard.mKeyCount + 1
            // The inclusive range covers positions 0 through mKeyCount+1. Every key with keystuck
            // above zero gets playKey again with the first argument true.
            for (i in 0..k) {
                if (keystuck[i] > 0)
                    playKey(true, i, keyTypes[i] == 2, keyY[i], 0f)
            }

            invalidate()
        }
        if (change == 2) {
            Keyboard.mOffsetY =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            val k = Keyboard.mKeyCount + 1
            for (i in 0..k) {
                if (keystuck[i] > 0)
                    playKey(true, i, keyTypes[i] == 2, keyY[i], 0f)
            }
            invalidate()
        }
        if (change == 3) {
            Keyboard.mScaleY =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            // The volume call passes mKeyScale and mKeyAlphaPressed, not the field just changed.
            BackingTrack.setVolume(Keyboard.mKeyScale, Keyboard.mKeyAlphaPressed)
            invalidate()
        }
        if (change == 4) {
            Keyboard.mScaleFactor =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            BackingTrack.setVolume(Keyboard.mKeyScale, Keyboard.mKeyAlphaPressed)
            invalidate()
        }
    }

    fun handlePointerEvents(e: MotionEvent, pointerCount: Int, velocity: Float) {
        // Capped at 100 pointers to match the 101-slot per-pointer arrays.
        val loopCount = min(pointerCount, 100)
        var p = 0
        while (p < loopCount) {
            val change1 = e.getX(p).toInt()
            val change2 = e.getY(p).toInt()
            if (pointerKey[e.getPointerId(p)] > 0) {
                adjustSetting(pointerKey[e.getPointerId(p)], change1, change2)
            } else {
                // The previous position of the pointer is hit-tested to tell whether it slid onto
                // a different key. A first value of -1 means no key.
                val oldkey: Pair<Int, Boolean> =
                    hitTest(lastX[e.getPointerId(p)], lastY[e.getPointerId(p)])
                val newkey: Pair<Int, Boolean> = hitTest(change1, change2)
                // A slide off a real key releases that key and starts the new one, if any, with
                // playKey's first argument false. Otherwise the current key is played again with
                // true.
                if (oldkey.first != newkey.first && oldkey.first > -1) {
                    releaseKey2(oldkey.first)
                    if (Keyboard.mNotificationsOn) {
                        iskeypressed[oldkey.first] = 0
                        recentChange = 10
                        invalidate()
                    }
                    if (newkey.first > -1) {
                        Logger.log(
                            "Playing Key $newkey" + "in Pounter Move from " + oldkey + " to " + newkey
                        )
                        playKey(
                            false, newkey.first, newkey.second, change2,
                            velocity
                        )
                        if (Keyboard.mNotificationsOn) {
                            iskeypressed[newkey.first] = 1
                            // keystuck is set to 5 only when notifications are on, as is
                            // iskeypressed.
                            keystuck[newkey.first] = 5
                        }
                    }
                } else {
                    playKey(
                        true, newkey.first, newkey.second, change2,
                        velocity
                    )
                }
            }
            // Stored after the hit tests, so the next move is compared against this position.
            lastX[e.getPointerId(p)] = e.getX(p).toInt()
            lastY[e.getPointerId(p)] = e.getY(p).toInt()
            // Pitch bend is applied to every pointer, including one that is dragging a setting.
            applyPitchBend(change1, change2, e, p)
            p++
        }
    }

    /**
     * Each of the three items works on recorder 0 and shortfilename, and passes closelist along.
     */
    fun showShareMenu(v: View, shortfilename: String) {
        val menu: PopupMenu = PopupMenu((context as Activity), v, null)

        menu.center()
        menu.addItem(
            R.drawable.share, 5,
            Keyboard.createScaledTextView(context, "Share", 5.0) as View?
        ) {
            shareRecording(context, recorder[0], closelist, shortfilename)
        }
        menu.addItem(
            R.drawable.ringtone, 5,
            Keyboard.createScaledTextView(context, "Set as Ringtone", 5.0) as View?
        ) {
            makeRingtone(
                context, recorder[0],
                closelist, shortfilename
            )
        }
        menu.addItem(
            R.drawable.downloadgreen, 5,
            Keyboard.createScaledTextView(context, "Download", 5.0) as View?
        ) {
            exportToMusic(context, recorder[0], closelist, shortfilename)
        }
    }

    lateinit var keyboardButton: BitmapItem
    lateinit var rotoButton: BitmapItem
    lateinit var PlayButton: BitmapItem
    lateinit var fadeInButton: BitmapItem
    lateinit var pitchbendButton: BitmapItem
    /**
     * These arrays are sized from the companion keyCount when the widget is built, and a later
     * change to keyCount does not resize them.
     */
    private var keyY = IntArray(keyCount + 10)
    private var keyX = FloatArray(keyCount + 10)
    lateinit var iskeypressed: IntArray
    lateinit var keystuck: IntArray
    private var keyTypes = IntArray(keyCount + 10)
    /**
     * At least 48 slots, so the fixed table writes to slots 1 through 38 always fit.
     */
    private var keyCodes = IntArray(max(keyCount, 38) + 10)
    lateinit var VibraButton: BitmapItem
    lateinit var EchoButton: BitmapItem
    lateinit var accButton: BitmapItem
    lateinit var drumsButton: BitmapItem
    lateinit var speedUpButton: BitmapItem

    companion object {
        private var showHints = false
        /**
         * A companion field, so every widget instance shares it. It bounds the key-code loops in
         * indexOfKeyCode.
         */
        private var keyCount = 0
    }
}
