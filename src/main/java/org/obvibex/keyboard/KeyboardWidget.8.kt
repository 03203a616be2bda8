/*
 * Holds the keyboard screen's button handles, drawing state and recorders, and implements toggling
 * the accompaniment, an edit popup for a saved recording, and a help popup for external keyboards.
 * The recording editor works through recorder[0]. It stops it, loads the chosen file from the
 * Recordings folder under external storage and plays it. The popup's buttons then change its
 * tempo, save it under a new name, delete the file or start a mix. Every popup built here receives
 * closelist, which display.close also takes, and after a file change the recording list in display
 * is reloaded and the view invalidated. The remix start position lives in the companion object, so
 * it is shared by every instance and kept between popups.
 */
package org.obvibex.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.Handler
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.Popup
import java.util.ArrayList

class KeyboardWidget : View {
    @Suppress("PropertyName")
    internal lateinit var BackButton: ClickAction
    internal lateinit var ABButton: ClickAction
    internal lateinit var Charts: ClickAction
    internal var countdowncanceled = false
    internal var countdown = -1
    internal val countdownTimer = Handler()
    internal lateinit var DrumsButton: ClickAction
    lateinit var chart: ChartView
    lateinit var recorder: Array<Recorder>
    internal lateinit var display: KeyboardDisplay
    /**
     * Multiplier used by scaled and scaledWide; it starts at 0, so both return 0 until it is given
     * another value.
     */
    private var scale: Float = 0f
    internal lateinit var AchievementsButton: ClickAction
    internal lateinit var parentView: View

    companion object {
        /**
         * Offset into the recording, in the same units as the slider progress, where a remix
         * starts; as a companion field it is shared by all instances, so the slider reopens at the
         * last chosen spot.
         */
        private var playbackPosition = 0
    }

    internal lateinit var background: Bitmap
    internal var eventx: Int = 0
    internal var eventy: Int = 0
    internal var eventoldvalue: Float = 0.toFloat()

    internal var currentsample: Note? = null
    internal var demointerrupted: Boolean = false
    internal lateinit var keyStuck: IntArray
    internal lateinit var context: Context
    internal lateinit var AccButton: ClickAction

    var bgkeyboard: Bitmap? = null

    internal lateinit var chordButton: ClickAction
    internal lateinit var Exit: ClickAction

    internal lateinit var EditButton: ClickAction

    internal lateinit var Start: ClickAction
    var four: Int = 0
    internal lateinit var BassEnableButton: ClickAction
    internal lateinit var coinfont: Paint

    internal lateinit var ChangeKeyboard: ClickAction
    internal lateinit var DemoButton: ClickAction
    internal lateinit var ChatButton: ClickAction
    internal lateinit var Coin: ClickAction
    internal lateinit var Dual: ClickAction
    internal lateinit var Echo: ClickAction
    internal lateinit var FadeIn: ClickAction
    internal lateinit var closelist: ArrayList<Runnable>

    /**
     * With scale 2.0 and d = 10 the result is 10 * 2.0 * 1.852 = 37.04, truncated to 37, so it is
     * about 1.85 times what scaled gives for the same input.
     */
    fun scaledWide(d: Int): Int {
        return (d * scale.toDouble() * 1.852).toInt()
    }

    fun toggleBackingTrack() {
        // While the display shows the after-recording state, a tap closes that state and leaves
        // the accompaniment as it is.
        if (display.mode() == KeyboardDisplay.Mode.AFTERRECORDING) {
            display.close(closelist)
            return
        }


        if (BackingTrack.isPlaying()) {
            // Stopping adds the elapsed run, now minus the start time, to backingPlayedTime, so
            // the total covers every run; for example, a start at 10000 and a stop at 25000 add
            // 15000.
            Keyboard.backingPlayedTime = Keyboard.backingPlayedTime + (AppUtils.now() - Keyboard.backingStartTime)
            BackingTrack.stop(true)
            Start.setToggled(false)
            Keyboard.backingRunning = false
        } else {
            // The start time is stored before starting so the next stop measures from here;
            // backingStyle and backingTempo are indices into BackingTrack.styles and
            // BackingTrack.tempos.
            Keyboard.backingStartTime = AppUtils.now()
            AppUtils.log("Backing Start")
            BackingTrack.start(Keyboard.backingSound(), BackingTrack.styles[Keyboard.backingStyle()],
                    BackingTrack.tempos[Keyboard.backingTempo()], Keyboard.backingKey(), Keyboard.backingVolume(), 0L)
            Keyboard.backingRunning = true
            Start.setToggled(true)
        }
        // Redraws so the Start toggle and the rest of the view show the new state.
        invalidate()
    }


    fun editRecording() {
        // Nothing is opened when requestTwoPermissions returns false for the storage read and
        // write permissions.
        if (!AppUtils.requestTwoPermissions((context as Activity),
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return

        var filename = display.selectedName()
        // Removes the characters ? : " * | \ / < > so the name forms a single file name inside the
        // Recordings folder; "a/b:c" becomes "abc". Save strips the typed name the same way, so
        // its comparison is between cleaned names.
        filename = filename.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "")

        // Play this recording
        try {
            // The current playback is stopped before loading. A recording that fails to load opens
            // no edit popup, whose Save would write the emptied recorder over it.
            recorder[0].stop()
            if (!recorder[0].load(context, Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav", -1)) return
            // Playback starts with an empty completion Runnable; an exception from stop, load or
            // play is caught below and the popup is still built.
            recorder[0].play(Runnable { }, null, true, this)

        } catch (ex: Exception) {
        }

        val editText = EditText(context)
        editText.setSingleLine()
        val popup = Popup(context,
                closelist,
                Keyboard.getStringResource(R.string.EditSound),
                Keyboard.getStringResource(R.string.Cancel),
                {
                    // Negative
                    recorder[0].stop()
                    this.selectedIndex = 0
                },
                Keyboard.getStringResource(R.string.Mix),
                {
                    // Mix and Loop Mix both pass the typed name to showMessage; the flag is true
                    // only for Loop Mix.
                    showMessage(false, editText.text.toString())
                },
                Keyboard.getStringResource(R.string.LoopMix),
                {
                    showMessage(true, editText.text.toString())
                },
                Keyboard.getStringResource(R.string.Save),
                {
                    // Save!
                    try {
                        // Saves recorder[0] under the cleaned typed name, and deletes the old file
                        // when the names differ, so Save also renames. The path given to save is
                        // relative, while load and delete use the full external storage path.
                        val targetFileName = editText.text.toString().replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "")
                        recorder[0].save("MusicKeyboard/Recordings/" +
                                targetFileName + ".sav")

                        if (targetFileName != filename) {
                            AppUtils.FileHelper.deleteFile(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav")
                        }

                        // Reloads the list so a renamed or new file shows up at once.
                        display.setRecordings(Keyboard.listRecordings(context))

                        this.invalidate()

                    } catch (ex: Exception) {
                        AppUtils.log("Rename File Exception: " + ex.message)
                    }

                    // Playback stops after Save whether or not saving threw.
                    recorder[0].stop()

                })

        // An InputFilter returning null keeps each edit as typed; beside it the length filter caps
        // the name at 13 characters. The current name is set before the filters, so the cap
        // governs later edits.
        val filter = InputFilter { source, start, end, dest, dstart, dend -> null }

        editText.setText(filename)
        editText.filters = arrayOf(InputFilter.LengthFilter(13), filter)

        popup.contentlayout.addView(editText)

        val horizontal = LinearLayout(context)
        horizontal.orientation = LinearLayout.HORIZONTAL
        popup.contentlayout.addView(horizontal)

        // Speed
        val speedLabel = TextView(context)
        speedLabel.setText(R.string.EditSpeed)
        speedLabel.setTextColor(Color.rgb(20, 20, 20))
        speedLabel.setTextSize(20f)
        val speedLabelParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        speedLabelParams.weight = 1f
        speedLabel.setLayoutParams(speedLabelParams)
        horizontal.addView(speedLabel)

        val bpmLabel = TextView(context)
        // The label text is the current tempo: the + and - handlers parse it, step it by 5, and
        // write the result both to recorder[0].bpm and back to the label.
        bpmLabel.setText("" + recorder[0].bpm)
        bpmLabel.setTextColor(Color.rgb(20, 20, 20))
        bpmLabel.setTextSize(20f)

        val bpmFastLabel = TextView(context)
        bpmFastLabel.setText(" BPM")
        bpmFastLabel.setTextColor(Color.rgb(20, 20, 20))
        bpmFastLabel.setTextSize(20f)

        val speedPlus = Button(context)
        speedPlus.setText("+")
        speedPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var bpm = (bpmLabel.getText().toString() + "").toInt()
                // Steps up only while below 400: 395 goes to 400 and 400 stays, but a start of 398
                // reaches 403.
                if (bpm < 400) {
                    bpm = bpm + 5
                }
                val r = recorder[0]
                r.bpm = bpm
                AppUtils.log("BPM is now $bpm")
                bpmLabel.setText("" + bpm)
            }
        })

        val speedMinus = Button(context)
        speedMinus.setText("-")
        speedMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var bpm = (bpmLabel.getText().toString() + "").toInt()
                // Steps down only while above 10: 15 becomes 10 and 10 stays, but 12 becomes 7.
                if (bpm > 10)
                    bpm = bpm - 5
                AppUtils.log("BPM is now $bpm")
                val r = recorder[0]
                r.bpm = bpm
                bpmLabel.setText("" + bpm)
            }
        })
        // Row order is label, minus, value, " BPM", plus; the label's weight of 1 takes the spare
        // width.
        horizontal.addView(speedMinus)
        horizontal.addView(bpmLabel)
        horizontal.addView(bpmFastLabel)
        horizontal.addView(speedPlus)


        // Delete
        val deleteLayout = LinearLayout(context)
        deleteLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        deleteLayout.orientation = LinearLayout.HORIZONTAL
        popup.contentlayout.addView(deleteLayout)

        val deleteText = TextView(context)
        val deleteParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        deleteParams.weight = 1f
        deleteText.setLayoutParams(deleteParams)
        deleteText.setText(R.string.DeleteRecording)
        deleteText.setTextColor(Color.rgb(20, 20, 20))
        deleteText.setTextSize(20f)
        deleteLayout.addView(deleteText)

        val deleteBtn = Button(context)
        deleteBtn.setText(R.string.Delete)

        deleteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ask before deleting
                Popup(this@KeyboardWidget.context,
                        closelist,
                        Keyboard.getStringResource(R.string.DeleteSure),
                        Keyboard.getStringResource(R.string.OK),
                        {
                            // Delete
                            recorder[0].stop()
                            AppUtils.FileHelper.deleteFile(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav")

                            display.setRecordings(Keyboard.listRecordings(context))
                            this@KeyboardWidget.invalidate()
                            popup.close(context, true)
                        },
                        Keyboard.getStringResource(R.string.Cancel),
                        null)
            }
        })
        deleteLayout.addView(deleteBtn)


        // The MP3 row is added only when isHapticsEnabled returns true; its button hands itself
        // and the cleaned name to showShareMenu.
        if (Keyboard.isHapticsEnabled()) {

            val MP3Layout = LinearLayout(context)
            MP3Layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            MP3Layout.orientation = LinearLayout.HORIZONTAL
            popup.contentlayout.addView(MP3Layout)

            val MP3Label = TextView(context)
            val MP3Params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            MP3Params.weight = 1f
            MP3Label.setLayoutParams(MP3Params)
            MP3Label.setText(R.string.DownloadRecording)
            MP3Label.setTextColor(Color.rgb(20, 20, 20))
            MP3Label.setTextSize(20f)
            MP3Layout.addView(MP3Label)

            val MP3 = Button(context)
            MP3.setText("Get MP3")

            MP3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showShareMenu(MP3, filename)
                }
            })
            MP3Layout.addView(MP3)
        }

        // Remix from position

        if (recorder[0].duration() > 3000) {
            val slideLayout = LinearLayout(context)
            slideLayout.orientation = LinearLayout.HORIZONTAL
            slideLayout.addView(Keyboard.createTextView2(context, "Remix from position"))

            val sl = SeekBar(context)
            slideLayout.addView(sl, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

            val slLabel = Keyboard.createTextView2(context, "")
            // For 125000 this gives mins 2 and sec 125 - 120 = 5, shown as "2:05 min" with the
            // zero pad.
            val mins = playbackPosition / 60000
            val sec = playbackPosition / 1000 - mins * 60
            slLabel.setText(mins.toString() + ":" + (if (sec < 10) "0" else "") + sec + " min")
            slLabel.setMinWidth(Keyboard.percentOfHeight2(20.0))
            sl.setPadding(Keyboard.percentOfHeight2(3.0),
                    0,
                    Keyboard.percentOfHeight2(3.0),
                    Keyboard.percentOfHeight2(3.0))
            // The Long duration is narrowed to Int because SeekBar takes an Int maximum.
            sl.setMax(recorder[0].duration().toInt())
            sl.setProgress(playbackPosition)

            sl.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Each move, by the user or by setProgress, stores the position in the shared
                    // companion field.
                    playbackPosition = progress
                    val progressMins = progress / 60000
                    val progressSec = progress / 1000 - progressMins * 60
                    slLabel.setText(progressMins.toString() + ":" + (if (progressSec < 10) "0" else "") + progressSec + " min")
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
            slideLayout.addView(slLabel)
            popup.contentlayout.addView(slideLayout)
        }

    }

    /**
     * Truncates toward zero: 10 at scale 1.5 gives 15, and 3 at scale 0.5 gives 1.
     */
    fun scaled(i: Int): Int {
        return (i * scale).toInt()
    }

    /**
     * Shows a popup explaining that an external keyboard can play the keys, with an image of the
     * layout.
     */
    fun showExternalKeyboardHelp() {
        val popup = Popup(context,
                closelist,
                "<b>Plug in an external keyboard!</b><br>You can also play the music keyboard using an external bluetooth or usb keyboard. <b>The keyboard layout must be set to English (QWERTY)!</b> ",
                "OK")
        val help = ImageView(context)
        help.setImageResource(R.drawable.englishlayout)
        // The image box is half this view's width wide and a quarter of it tall, so a 1200 px wide
        // view gives 600 by 300.
        popup.contentlayout.addView(help, width / 2, (width / 4))
        popup.contentlayout.setGravity(Gravity.CENTER_HORIZONTAL)
    }
}
