/*
 * A custom View holds the state of an on-screen keyboard: per-key arrays for position, pitch,
 * volume, type and code, press and stuck flags, the bitmaps and fonts used to draw the keys, and
 * one ClickAction field per control button. Its companion object keeps flags and a playback
 * position shared by every instance and by any caller. It also offers three export helpers. Each
 * one casts the Context to an Activity, checks a precondition, stops the recorder's playback, and
 * passes the recorder to MP3.encode. The encoder writes to musicDirectory()/shortfilename.mp3, and
 * a completion runnable decides what happens to the file.
 */
package org.obvibex.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import android.widget.ProgressBar
import app.util.AppUtils
import app.util.SlidePanel

class KeyboardWidget(parentActivity: Activity, context: Context?) : View(context) {

    lateinit var mainwindow: View
    internal var keyOverlap = 1.1f

    //hold arrays for keyboard states
    internal lateinit var iskeypressed: IntArray
    internal lateinit var keystuck: IntArray
    internal var lowestkeydown = 1000

    //hold position arrays for keys
    internal lateinit var keynames: Array<String>
    internal lateinit var keynames2: Array<String>
    internal lateinit var keynames3: Array<String>
    /**
     * These six arrays are sized from the companion's keyCount at the moment the instance is
     * built, plus ten spare slots. If keyCount is 0 then, each array has 10 entries. Changing
     * keyCount later does not resize arrays that already exist.
     */
    var keyVolume = FloatArray(keyCount + 10)
    var keyY = IntArray(keyCount + 10)
    var keyPitch = FloatArray(keyCount + 10)
    var keyType = IntArray(keyCount + 10)
    var keyCodes = IntArray(keyCount + 10)
    var keyX = FloatArray(keyCount + 10)

    internal lateinit var keyboardfont: Paint
    internal lateinit var keyboardfontgrey: Paint
    internal lateinit var keyboardsmallfont: Paint

    //list of functions to call when the app is closing
    lateinit var closeList: ArrayList<Runnable?>

    internal var onSoundRestart: Runnable? = null
    internal var paint = Paint()
    internal var pitchbend = 1f
    internal var pitchbendfinger = -1
    internal var lastnumberpressed = 0
    internal var whiteKeyCount = 0
    internal var recentchange = 0

    lateinit var recorder: Array<Recorder>
    internal var lastnoteplayed: Long = 0
    internal var isSync = false
    internal var samples = ArrayList<Note>()
    var lastcheckedchallenges = 0

    // Touch state
    var one = 0
    var two = 0
    var three = 0
    var four = 0
    internal var eventx = 0
    internal var eventy = 0
    internal var eventoldvalue = 0f
    var recordingButton: ClickAction? = null
    internal var playback = 0
    internal lateinit var keyboardButton: ClickAction
    internal lateinit var reset: ClickAction
    internal lateinit var split: ClickAction
    internal lateinit var shopButton: ClickAction
    internal lateinit var lesson: ClickAction
    internal lateinit var news: ClickAction
    internal lateinit var helpButton: ClickAction
    internal lateinit var metronomFixButton: ClickAction
    internal lateinit var pitchbendButton: ClickAction
    internal lateinit var roto: ClickAction
    internal lateinit var vibra: ClickAction
    internal lateinit var fadeIn: ClickAction
    internal lateinit var playButton: ClickAction
    internal lateinit var editButton: ClickAction
    internal lateinit var keyCountUp: ClickAction
    internal lateinit var keyCountDown: ClickAction
    internal lateinit var speedUp: ClickAction
    internal lateinit var speedDown: ClickAction
    internal lateinit var shiftUp: ClickAction
    internal lateinit var shiftDown: ClickAction
    internal lateinit var start: ClickAction
    internal lateinit var sync: ClickAction
    internal lateinit var settingsButton: ClickAction
    internal lateinit var exit: ClickAction
    internal var help: SlidePanel? = null


    // images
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
    lateinit var chart: ChartView
    lateinit var songprogress: ProgressBar
    internal var matrix = Matrix()
    internal lateinit var instrumentButton: ClickAction

    companion object {

        /**
         * keyCount is private to the companion, so it is one value for the whole process and not
         * per instance. In the code here it is only read, when the key arrays are sized.
         */
        private var keyCount = 0

        /**
         * These companion vars are process-wide. A change made through one KeyboardWidget, or from
         * anywhere else, is seen by all of them.
         */
        var isRecording = false

        var isPaused = false

        var soundEnabled = false

        var playbackPosition = 0

        var name = ""

        var isMuted = false

        fun exportToMusic(
            context: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable?>,
            shortfilename: String
        ) {
            // The cast throws ClassCastException if the Context passed in is not an Activity. The
            // same applies in shareRecording and makeRingtone.
            val activity = context as Activity
            // If requestTwoPermissions returns false, the method returns before playback is
            // stopped. Nothing is encoded in that case.
            if (!AppUtils.requestTwoPermissions(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) return
            val msg = "Exporting $shortfilename to your music folder. This can take several minutes!"
            recorder.stopPlayback()
            AppUtils.log("MP32: Recorder 0 has " + recorder.events.size)
            // The target path joins the music directory, the short file name and ".mp3". For a
            // name of "song" it becomes musicDirectory()/song.mp3. The closelist is passed both to
            // the encoder and to Mp3ExportRunnable, along with the recorder, the context and the
            // name.
            MP3.encode(
                activity,
                closelist,
                recorder,
                AppUtils.musicDirectory() + "/" + shortfilename + ".mp3",
                msg,
                Mp3ExportRunnable(recorder, context, shortfilename, closelist)
            )
        }

        fun shareRecording(
            context: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable?>,
            shortfilename: String
        ) {
            val activity = context as Activity
            if (!AppUtils.requestTwoPermissions(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) return
            // This method has the same permission gate as exportToMusic. Only the message and the
            // completion runnable differ.
            val msg = "Preparing to share $shortfilename. This can take several minutes!"
            recorder.stopPlayback()
            // This builds the same path exportToMusic would build for that name. ShareSongRunnable
            // receives the path itself, not the recorder or the closelist.
            val targetPath = AppUtils.musicDirectory() + "/" + shortfilename + ".mp3"
            MP3.encode(
                activity, closelist, recorder, targetPath,
                msg, ShareSongRunnable(context, targetPath, shortfilename)
            )
        }

        fun makeRingtone(
            c: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable?>,
            shortfilename: String
        ) {
            val activity = c as Activity
            // Here the gate is AppUtils.moveToBack rather than a storage permission request. A
            // false result returns before playback is stopped or anything is encoded.
            if (!AppUtils.moveToBack(activity)) return
            recorder.stopPlayback()
            val targetPath = AppUtils.musicDirectory() + "/" + shortfilename + ".mp3"
            // The progress message is fixed and does not include the file name.
            // RingtoneSetterRunnable gets the path, the name, the context and the closelist.
            MP3.encode(
                activity, closelist, recorder, targetPath,
                "Preparing ringtone. This can take several minutes!",
                RingtoneSetterRunnable(targetPath, shortfilename, c, closelist)
            )
        }
    }
}
