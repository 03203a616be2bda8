/*
 * A custom View that tracks which keyboard keys are held and, when a recording stops, finishes the
 * recording in recorder 0 and opens a popup to name and save it. The field downX acts as a mode
 * flag across these calls: 0 means a plain recording, and any positive value means a remix that
 * must be merged from recorder 1, with 2 choosing the "remix finished" hint. The save, cancel and
 * undo actions in the popup reset downX to 0. Undo then calls onRecordingStopped again, so the
 * popup is rebuilt in plain mode. Key state lives in keyPressed and keyStuck, indexed from 1 to
 * keyCount, and each change sets recentChange to 10.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.Popup
import app.util.SlidePanel

class KeyboardWidget(context: Context) : View(context) {
    /**
     * Sized from the companion keyCount when the widget is built, so a later change to keyCount
     * does not resize it.
     */
    private var keyX = FloatArray(keyCount + 10)
    private var scale = 0f
    private var offset = 0

    internal lateinit var display: KeyboardDisplay
    private var isAnimating = false
    private var editHint: SlidePanel? = null
    private var recentChange = 0

    private var countdownCanceled = false
    internal lateinit var context: Context
    private var enabled = true

    private var downX = 0

    lateinit var recordingButton: BitmapItem

    lateinit var startButton: BitmapItem

    lateinit var keyboardButton: BitmapItem
    private var recordButton: BitmapItem? = null
    lateinit var blackKeyBitmap2: Bitmap
    lateinit var backgroundBitmap: Bitmap
    lateinit var keyPressed: IntArray
    lateinit var keyStuck: IntArray

    lateinit var chart: ChartsPanel
    lateinit var recorder: Array<Recorder>
    lateinit var closeList: ArrayList<Runnable>
    lateinit var parentView: View

    /**
     * The lateinit fields startButton, recorder, display and closeList must be assigned before
     * this runs, or Kotlin throws UninitializedPropertyAccessException. The context must be an
     * Activity wherever hints are shown.
     */
    fun onRecordingStopped() {
        // This does nothing if recordButton was never set.
        recordButton?.isSelected = false
        if (startButton.isSelected) {
            toggleRecording()
        }
        if (recorder[1].playing.get()) {
            recorder[1].playing.set(false)
        }
        // In remix mode stopRecording gets false and the recording is merged from recorder 1. A
        // plain recording gets true and no merge.
        if (downX > 0) {
            recorder[0].stopRecording(false)
        } else {
            recorder[0].stopRecording(true)
        }
        if (downX > 0) recorder[0].mergeFrom(recorder[1], isAnimating)
        countdownCanceled = true
        if (recorder[0].events.size > 0) {
            if (showHints) {
                // Only one hint panel is kept in editHint, so the previous one is dismissed before
                // it is replaced.
                if (editHint != null) editHint!!.dismiss(this.context as Activity)

                // downX values of 0 and 1 both show the "well done" hint, and exactly 2 shows the
                // "remix finished" hint.
                if (downX < 2) editHint = SlidePanel(this.context as Activity, Keyboard.createTextView(
                    this.context, "<b>Well done!</b> Press <b>" + Keyboard.getStringResource(
                        R.string.Save
                    ) + "</b> to save your recording! If you feel fancy, press the <b>Remix</b> button to create a remix!"
                ),
                    20, 20000, SlidePanel.gravity()
                )

                if (downX == 2) editHint = SlidePanel(this.context as Activity, Keyboard.createTextView(
                    this.context, "<b>Your remix is finished!</b> If you like it, press <b>" + Keyboard.getStringResource(
                        R.string.Save
                    ) + "</b> to save the remix. If you don't like it, press <b>" + Keyboard.getStringResource(
                        R.string.Undo
                    ) + "</b> to dismiss it."
                ),
                    20, 20000, SlidePanel.gravity()
                )
            }

            recorder[0].playStart(null, null, true, this)


            playRecorder(recorder[0])

            // get recording name and save
            display.filenames =
                Keyboard.listRecordings(
                    this.context
                )
            // find the first free default name R1, R2, ...
            var saved = false
            var number = 0
            // Counts up until no existing name equals "R" plus the number. For example, with R1
            // and R2 saved the result is R3, and with no recordings it is R1.
            while (!saved) {
                number++
                saved = true
                for (i in 0 until display.filenames.size) if (display.filenames[i] == "R$number") saved =
                    false
            }
            val defaultName = "R$number"
            val nameInput = EditText(this.context)
            nameInput.setSingleLine()

            val renameRunnable = Runnable {
                try {
                    downX = 0
                    var st = nameInput.text.toString()
                    st = st.trim { it <= ' ' }
                    // If the user keeps the default name as a suffix, it is removed. "Song R3"
                    // becomes "Song". The default is used as a regex and every occurrence is
                    // removed, so "R3 mix R3" also becomes "mix". Input equal to the default is
                    // saved unchanged.
                    if (st != defaultName.trim { it <= ' ' }) if (st.endsWith(defaultName)) {
                        st = st.replace(defaultName.toRegex(), "")
                        st = st.trim { it <= ' ' }
                    }

                    // The name already passed the length and file-name filters on nameInput, and
                    // the filename list is reread right away so the next default-name search sees
                    // the new file.
                    recorder[0].saveToFile("MusicKeyboard/Recordings/$st.sav")
                    display.filenames = Keyboard.listRecordings(
                        this@KeyboardWidget.context
                    )

                    this@KeyboardWidget.invalidate()
                    setSoundEnabled(true)
                    AppUtils.log("Remix saved; studio needs reload!")
                } catch (e: Exception) {
                    AppUtils.log("Rename File Exception: " + e.message)
                }

                recorder[0].stopAll()
                setName("")
            }

            var popup: Popup
            // A plain recording offers Mix and LoopMix, which pass the typed name to showMessage
            // with looping off or on. A remix offers Undo instead.
            if (downX == 0) {
                popup =
                    Popup(
                        this.context,
                        closeList,
                        "<b>" + Keyboard.getStringResource(R.string.SaveRecordingAS) + "</b>",
                        Keyboard.getStringResource(R.string.Cancel),
                        Runnable {
                            setName("")
                            recorder[0].stopAll()
                            downX = 0
                        },
                        Keyboard.getStringResource(R.string.Mix),
                        Runnable { showMessage(this@KeyboardWidget, false, nameInput.text.toString()) },
                        Keyboard.getStringResource(R.string.LoopMix),
                        Runnable { showMessage(this@KeyboardWidget, true, nameInput.text.toString()) },
                        "✔ " + Keyboard.getStringResource(R.string.Save),
                        renameRunnable
                    )
            } else {
                popup =
                    Popup(
                        this.context,
                        closeList,
                        "<b>" + Keyboard.getStringResource(R.string.SaveRecordingAS) + "</b>",
                        Keyboard.getStringResource(R.string.Cancel),
                        Runnable {
                            setName("")
                            recorder[0].stopAll()
                            downX = 0
                        },
                        Keyboard.getStringResource(R.string.Undo),
                        Runnable {
                            // Undo stops playback of recorder 1, restores recorder 0 from it and
                            // re-enters this method with downX at 0, so a fresh popup appears in
                            // plain-recording mode.
                            downX = 0
                            recorder[1].playing.set(false)
                            recorder[0].copyFrom(recorder[1])
                            onRecordingStopped()
                        },
                        "✔ " + Keyboard.getStringResource(R.string.Save),
                        renameRunnable
                    )
            }
            val list = LinearLayout(Keyboard.appContext)
            popup.messageLayout.addView(list)
            list.addView(
                Keyboard.createTextView(
                    Keyboard.appContext,
                    Keyboard.getStringResource(R.string.Name) + ": "
                )
            )
            val r = AppUtils.fileNameFilter()
            AppUtils.log("Temporary new name is $lastMessage")
            // A name kept in the companion lastMessage takes priority over the generated default,
            // so an earlier typed name survives a rebuilt popup.
            nameInput.setText(if (!lastMessage.isNullOrEmpty()) lastMessage else defaultName)
            // Names are limited to 30 characters and to what AppUtils.fileNameFilter lets through.
            nameInput.setFilters(arrayOf<InputFilter?>(InputFilter.LengthFilter(30), r))
            list.addView(nameInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,1f))

            // speed changing
            val listHorizontal = LinearLayout(this.context)
            listHorizontal.orientation = LinearLayout.HORIZONTAL
            listHorizontal.addView(
                Keyboard.createTextView2(this.context, Keyboard.getStringResource(R.string.EditSpeed)),
                LinearLayout.LayoutParams(
                    0,ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            val tempoText = TextView(this.context)
            // The label holds the only working copy of the tempo. Both buttons parse it back with
            // Integer.valueOf, which works because it is only ever set from integers.
            tempoText.text = "" + recorder[0].tempoDenominator
            tempoText.setTextColor(Color.rgb(20, 20, 20))
            tempoText.textSize = 20f
            val tempoBPM = TextView(this.context)
            tempoBPM.text = " BPM"
            tempoBPM.setTextColor(Color.rgb(20, 20, 20))
            tempoBPM.textSize = 20f
            val tempoPlus = Button(this.context)
            tempoPlus.text = "+"
            tempoPlus.setOnClickListener {
                var speed = Integer.valueOf("" + tempoText.text)
                // The tempo only goes up while below 400, in steps of 5. Starting at 398 it goes
                // to 403 and then stops, and 400 stays at 400.
                if (speed < 400) speed += 5
                recorder[0].tempoDenominator = speed
                tempoText.text = "" + speed
            }
            val tempoMinus = Button(this.context)
            tempoMinus.text = "-"
            tempoMinus.setOnClickListener {
                var speed = Integer.valueOf("" + tempoText.text)
                // The tempo only goes down while above 10. 12 becomes 7, and 10 stays at 10.
                if (speed > 10) speed -= 5
                recorder[0].tempoDenominator = speed
                tempoText.text = "" + speed
            }
            listHorizontal.addView(tempoMinus)
            listHorizontal.addView(tempoText)
            listHorizontal.addView(tempoBPM)
            listHorizontal.addView(tempoPlus)

            popup.messageLayout.addView(listHorizontal)

            // remix start position
            if (recorder[0].length > 3000) {
                // Shown only when the recording is longer than 3000, which is in the same unit as
                // playbackPosition, read here as milliseconds.
                val positionLayout = LinearLayout(this.context)
                positionLayout.orientation = LinearLayout.HORIZONTAL
                positionLayout.addView(
                    Keyboard.createTextView2(this.context, "Remix from position")
                )
                val positionBar = SeekBar(this.context)
                positionLayout.addView(
                    positionBar,
                    LinearLayout.LayoutParams(
                        0, -2,1f
                    )
                )
                val m = Keyboard.createTextView2(this.context, "")
                // Splits the position into minutes and seconds. For example, 125000 gives x = 2
                // and y = 125 − 120 = 5, which displays as "2:05 min".
                val x = playbackPosition / 60000
                val y = playbackPosition / 1000 - x * 60
                m.text = "" + x + ":" + (if (y < 10) "0" else "") + y + " min"
                m.minWidth = Keyboard.percentOfHeight2(20.0)
                positionBar.setPadding(
                    Keyboard.percentOfHeight2(3.0),
                    0,
                    Keyboard.percentOfHeight2(3.0),
                    Keyboard.percentOfHeight2(3.0)
                )
                positionBar.progress = playbackPosition
                positionBar.max = recorder[0].length.toInt()
                // DurationSeekListener receives the label m, so moving the bar can update the
                // shown time.
                positionBar.setOnSeekBarChangeListener(DurationSeekListener(m))
                positionLayout.addView(m)
                popup.messageLayout.addView(positionLayout)
            }
            // Returning here skips the invalidate at the end, which only runs on the path where
            // nothing was recorded.
            return
        } else {
            if (showHints) {
                if (editHint != null) editHint!!.dismiss(this.context as Activity)

                editHint = SlidePanel(this.context as Activity, Keyboard.createTextView(
                    this.context, "<b>Uuups!</b> You stopped the recording without recording anything. How sad!"),
                    20, 20000,
                    SlidePanel.gravity()
                )
            }
        }

        invalidate()
    }

    /**
     * Maps the hardware key code to a key index, then releases its note before clearing its
     * pressed state. Returning true marks the event as consumed.
     */
    fun handleKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        AppUtils.log("Keycode UP was $keyCode")
        val key = keyForKeyCode(keyCode)
        releaseNote(key)
        releaseKey(key)
        invalidate()
        return true
    }

    fun knotsToKmhWithOffset(value: Int): Int {
        // Same conversion as knotsToKmh plus the offset. With scale 1 and offset 0, a value of 10
        // gives 18, because 18.52 is truncated by toInt.
        return (value.toDouble() * scale * 1.852 + offset).toInt()
    }

    // convert knots to km/h, scaled
    fun knotsToKmh(value: Int): Int {
        return (value.toDouble() * scale * 1.852).toInt()
    }

    // 0 = key was released
    fun releaseKey(i: Int) {
        // Index 0 and indices above keyCount are ignored, and nothing changes unless
        // Keyboard.isNotificationsOn is true. The keyPressed array must hold at least keyCount + 1
        // entries.
        if (Keyboard.isNotificationsOn && i > 0 && i <= keyCount) {
            keyPressed[i] = 0
            recentChange = 10
        }
    }

    // marks a key as pressed and held
    fun pressKey(i: Int) {
        // Besides marking the key pressed, this sets keyStuck to 5 and recentChange to 10.
        // releaseKey only clears keyPressed, so keyStuck keeps its value after release.
        if (Keyboard.isNotificationsOn && i > 0 && i <= keyCount) {
            keyPressed[i] = 1
            keyStuck[i] = 5
            recentChange = 10
        }
    }

    fun reset() {
        Keyboard.isAutoRepeat = false

        enabled = true

        // Runs only when screenHeight2 is the larger of the two. It copies screenWidth into
        // screenHeight and stores the old screenHeight2 in sessionKey.
        if (Keyboard.screenHeight2 > Keyboard.screenWidth) {
            val bi = Keyboard.screenHeight2
            Keyboard.screenHeight = Keyboard.screenWidth
            Keyboard.sessionKey = bi
        }

        // Calls onSizeChanged with the current size as both the new and old size, so
        // size-dependent layout is recomputed without a real resize.
        onSizeChanged(width, height, width, height)
        invalidate()
    }

    companion object {
        /**
         * Kept in the companion object, so the last typed name is shared by every KeyboardWidget
         * instance and outlives any single popup.
         */
        private var lastMessage: String? = null

        private var keyCount = 0

        private var showHints = false

        private var playbackPosition = 0
    }


}
