/*
 * A custom View that holds the on-screen keyboard's state: screen buttons, text paints, key
 * bitmaps, per-key arrays and timers. scaledY converts layout y values using the private scale and
 * offset. showMetronomDialog loads the two metronome sounds into Keyboard. toggleHelpMode flips a
 * hint flag shared by every instance, marks the help button, requests a redraw and shows a popup.
 * Most fields are lateinit and must be assigned before any method reads them.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import org.obvibex.keyboardpro.R
import app.util.Popup
import app.util.SlidePanel
import app.util.SoundPlayer
import java.util.ArrayList

class KeyboardWidget(context: Context): View(context) {
    internal var context: Context = context
    lateinit var mainwindow: View
    lateinit var songprogress: ProgressBar
    lateinit var recorder: Array<Recorder>
    /**
     * Passed to every Popup that toggleHelpMode creates.
     */
    lateinit var closelist: ArrayList<Runnable>

    internal lateinit var InstrumentButton: ScreenButton
    internal lateinit var PitchbendButton: ScreenButton
    internal lateinit var Roto: ScreenButton
    internal lateinit var Vibra: ScreenButton
    internal lateinit var PlayButton: ScreenButton
    internal lateinit var KeyCountUp: ScreenButton
    internal lateinit var KeyCountDown: ScreenButton
    internal lateinit var SpeedUp: ScreenButton
    internal lateinit var SpeedDown: ScreenButton
    internal lateinit var ShiftUp: ScreenButton
    internal lateinit var ShiftDown: ScreenButton
    internal lateinit var Start: ScreenButton
    internal lateinit var Sync: ScreenButton
    internal lateinit var SettingsButton: ScreenButton
    internal lateinit var Split: ScreenButton
    internal lateinit var Reset: ScreenButton
    internal lateinit var Lesson: ScreenButton
    internal lateinit var ShopButton: ScreenButton
    internal lateinit var News: ScreenButton
    internal lateinit var HelpButton: ScreenButton
    internal lateinit var KeyboardButton: ScreenButton
    internal lateinit var MetronomFixButton: ScreenButton
    var recordingButton: ScreenButton? = null

    internal lateinit var keyboardfont: Paint
    internal lateinit var keyboardfontgrey: Paint
    internal lateinit var keyboardsmallfont: Paint

    internal lateinit var key: Bitmap
    internal lateinit var keypressed: Bitmap
    internal lateinit var keygamelan: Bitmap
    internal lateinit var keygamelan2: Bitmap
    internal lateinit var keyblack: Bitmap
    internal lateinit var keyblackbig: Bitmap
    internal lateinit var keyblackpressed: Bitmap
    internal lateinit var pitchbendwheel: Bitmap
    internal lateinit var knob: Bitmap
    internal lateinit var knoboff: Bitmap
    internal lateinit var knobhalo: Bitmap

    internal lateinit var keynames: Array<String>
    internal lateinit var keynames2: Array<String>
    internal lateinit var keynames3: Array<String>

    internal lateinit var iskeypressed: IntArray
    internal lateinit var keystuck: IntArray

    internal var onSoundRestart: Runnable? = null
    internal var help: SlidePanel? = null

    var lastcheckedchallenges = 0
    internal var lastnumberpressed = 0
    internal var whiteKeyCount = 0
    internal var recentchange = 0
    internal var lastnoteplayed = 0L
    var one = 0
    var two = 0
    var three = 0
    internal var playback = 0
    internal var syncOn = false

    /**
     * Both start at 0 and are read only by scaledY, so scaledY returns 0 for any y until they are
     * assigned.
     */
    private var scale = 0f
    private var offset = 0

    internal var paint = Paint()
    internal var keyOverlap = 1.1f

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the view, normally
     * the UI thread.
     */
    internal val timer = Handler()

    internal var lowestkeydown = 1000
    internal val recordingTimer = Handler()

    internal var pitchbend = 1f
    internal var pitchbendfinger = -1

    internal var samples = ArrayList<Note>()

    /**
     * All six per-key arrays have the same length, bs+10, so an index that is valid in one is
     * valid in all of them.
     */
    var keyVolume = FloatArray(bs+10)
    var keyY = IntArray(bs+10)
    var keyPitch = FloatArray(bs+10)
    var keyType = IntArray(bs+10)
    var keyCodes = IntArray(bs+10)
    var keyX = FloatArray(bs+10)

    internal var matrix: Matrix = Matrix()

    // maps a layout y position to the scaled screen position
    fun scaledY(y: Int): Int {
        // With scale 1.5 and offset 10, y = 7 gives 20.5, and toInt truncates that to 20.
        return (y * scale + offset).toInt()
    }

    fun showMetronomDialog() {
        // Both sounds are loaded again on every call, replacing whatever Keyboard already held.
        Keyboard.metronom1 = SoundPlayer.load(context, R.raw.metronom1)
        Keyboard.metronom2 = SoundPlayer.load(context, R.raw.metronom2)

        // The status panel appears only for these two fixed ids. context must be an Activity here,
        // or the cast throws ClassCastException.
        if (Keyboard.getUserId()==66904L || Keyboard.getUserId()==1L) {
            val activity = context as Activity
            val tv = Keyboard.createScaledTextView(context, "Metronom fixed: "+Keyboard.getSceneIndex()+","+Keyboard.getChannel()+"Backing: "+BackingTrack.getStatus()+"Takt: "+Keyboard.getBeat()+"Volume: "+Keyboard.getVolume()) as View
            SlidePanel(activity, tv, 5, 5000L, SlidePanel.defaultStyle())
        }
    }

    fun toggleHelpMode() {
        showHints = !showHints
        val ni: Popup
        HelpButton.setSelected(showHints)
        // Requests a redraw so the help button's new selected state is drawn.
        invalidate()
        ni = if (showHints) {
                  Popup(context,closelist,"Help mode activated. Just press a keyboard button, and I will help you!","Thanks!")
                } else {
                  Popup(context,closelist,"Help mode deactivated.",Keyboard.getStringResource(R.string.OK))
        }
        // The image uses 10 percent of the height for both width and height, and it is grey when
        // help is off.
        ni.addImage(context, if (showHints) R.drawable.help else R.drawable.helpgrey, Keyboard.percentOfHeight2(10.0), Keyboard.percentOfHeight2(10.0))
    }

    companion object {
        /**
         * This flag lives in the companion, so it is shared by all KeyboardWidget instances. It
         * starts false, so the first toggle turns help on.
         */
        private var showHints = false
    }

}
