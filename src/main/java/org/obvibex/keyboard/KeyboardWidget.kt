/*
 * Draws an on-screen music keyboard, turns touches and hardware key presses into play, stop,
 * volume and pitch-bend jobs for Keyboard.soundThread, and runs recording, remixing, saving and
 * export through an array of Recorder objects. initialize must run first to wire the recorders,
 * display, backing track and key state arrays; onSizeChanged then builds the bitmaps, paints and
 * buttons from the view size, and onDraw and onTouchEvent depend on both. layoutKeys fills the
 * per-key type, pitch and x arrays that hitTest, playKey, indexOfKeyCode and onDraw all read.
 * Controls that change the key count or wheel call layoutKeys and then onSizeChanged by hand with
 * the stored screen size. Most settings live in the shared Keyboard and BackingTrack objects and
 * in the companion, so they are shared with the rest of the app and across instances. Some work
 * runs on its own threads (playRecorder, the pitch-bend return, recorder stops), and those threads
 * redraw with postInvalidate.
 */
package org.obvibex.keyboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Environment
import android.os.Handler
import android.support.v4.view.MotionEventCompat
import android.text.InputFilter
import android.util.AttributeSet
import android.util.Pair
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.util.AppUtils
import app.util.BitmapUtils
import app.util.Popup
import app.util.PopupMenu
import app.util.SlidePanel
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Custom keyboard view. The effect toggles below share one scheme: the sign of the effect level
 * marks it on or off, and the display mode shows which effect the arrows and display taps adjust.
 *
 * The keyboard is used to display the keys on the surface.
 *
 * Keyboard view whose toggle handlers change shared state in Keyboard and BackingTrack, then
 * redraw and optionally show a hint panel.
 *
 * On-screen keyboard view: sets up the recorders, the display and the key label tables, lays out
 * the keys for the selected keyboard type and plays recordings back on the keys.
 *
 * View whose bitmaps, paints and buttons are all built in onSizeChanged. The lateinit fields throw
 * if read before the first size change with nonzero width and height.
 */
class KeyboardWidget : View {
	/**
	 * The companion holds state shared by every KeyboardWidget and the entry points other screens
	 * call. It lives as long as the process, so values such as showHints, lastMessage and
	 * playbackPosition persist when the view is rebuilt.
	 */
	companion object {
		/**
		 * Gates every hint panel in this class; when false, the toggles change state silently.
		 * Held in the companion, so every KeyboardWidget shares one hint mode and toggling it in
		 * one instance changes it for all.
		 */
		private var showHints = true
		/**
		 * Set by the studio's remix: the next size change loads the recording lastMessage and
		 * starts a remix of it.
		 */
		var hintsEnabled = false
		private var looping = false
		/**
		 * Start offset for a remix, in milliseconds. The "Remix from position" seek bars write it
		 * and format it as minutes and seconds. Because it lives in the companion, the last chosen
		 * value is what the next popup opens with.
		 */
		var playbackPosition = 0
		private var glideOn = false
		/**
		 * Name used by the next remix. onRecordingStopped prefills the name field with it unless
		 * it is empty. When hintsEnabled is set, onSizeChanged loads "<external
		 * storage>/MusicKeyboard/Recordings/<lastMessage>.sav" from it.
		 */
		var lastMessage: String? = ""
		/**
		 * Upper limit for Keyboard.keyCount; layoutKeys clamps it to this value. It is also the
		 * upper bound for the value raised by increaseLength.
		 * Private to this class, so only code inside KeyboardWidget can change it. The size arrays
		 * below read it at construction.
		 */
		private var keyCount = 101
		var selectedMode = 0
		var isMuted = false
		var isRecording = false
		var isPaused = false
		/** Set when a recording was saved here, so the studio reloads its song. */
		var remixPending = false
		/**
		 * Cleared to empty by the save popup's Save and Cancel actions.
		 */
		var name = ""

        /**
         * Stores the recording name that the next onSizeChanged with hintsEnabled set loads for a
         * remix. The same value becomes the default text of the save popup's name field.
         */
        fun setMessage(m: String?) {
            lastMessage = m
        }

        /**
         * Writes the private enabled flag. onSizeChanged uses it only to choose the wording of the
         * error event it sends for a zero width or height. The size-changing controls in this
         * class set it to true before calling onSizeChanged by hand.
         */
        fun setLayoutDirty(widget: KeyboardWidget, dirty: Boolean) {
            widget.enabled = dirty
        }

        /**
         * Switches the hint mode shared by all instances. helpButton's selected look is not
         * updated here; it is set only when the button is created and in toggleHelpMode.
         */
        fun setTooltipsEnabled(visible: Boolean) {
            showHints = visible
        }

        /**
         * Reloads the four sounds from raw resources one to four into the fields one to four.
         * playKey queues this on a background runnable for every key event, and initialize runs it
         * once on a new thread.
         */
        fun refresh(widget: KeyboardWidget) {
            widget.loadSounds()
        }

        /**
         * Despite its name, this writes downX, the remix state that toggleRecording and
         * onRecordingStopped branch on. It does not write the selectedIndex field.
         */
        fun setSelectedIndex(widget: KeyboardWidget, index: Int) {
            widget.downX = index
        }

        /** 1 while a remix waits for its count-in, 2 while it records. */
        fun getRecordMode(widget: KeyboardWidget): Int = widget.downX

        /** Whether the remixed recording repeats. */
        fun getRemixMode(widget: KeyboardWidget): Boolean = widget.isAnimating

        /**
         * Entry point for the save popup's Mix and LoopMix actions. remix true starts a looped
         * remix. name becomes lastMessage, the default name for saving the result.
         */
        fun showMessage(widget: KeyboardWidget, remix: Boolean, name: String?) {
            widget.startRemix(remix, name)
        }

        /**
         * Exports the recorder as "<name>.mp3" in the music directory. The context must be an
         * Activity, and the method returns without exporting when requestTwoPermissions returns
         * false. Playback is stopped before MP3.exportMp3 receives the recorder, and an
         * Mp3ExportRunnable built from the same arguments goes in as its last parameter.
         */
        fun exportToMusic(
            context: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable>,
            shortfilename: String
        ) {
            val activity = context as Activity
            if (!AppUtils.requestTwoPermissions(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) return
            val msg = "Exporting $shortfilename to your music folder. This can take several minutes!"
            recorder.stopPlayback()
            AppUtils.log("MP32: Recorder 0 has " + recorder.events.size)
            MP3.exportMp3(
                activity,
                closelist,
                recorder,
                AppUtils.getMusicDirPath() + "/" + shortfilename + ".mp3",
                msg,
                Mp3ExportRunnable(recorder, context, shortfilename, closelist)
            )
        }

        /**
         * Runs the same export to the same target path as exportToMusic. The last parameter here
         * is a ShareSongRunnable for that file.
         */
        fun shareRecording(
            context: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable>,
            shortfilename: String
        ) {
            val activity = context as Activity
            if (!AppUtils.requestTwoPermissions(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) return
            val msg = "Preparing to share $shortfilename. This can take several minutes!"
            recorder.stopPlayback()
            val targetPath = AppUtils.getMusicDirPath() + "/" + shortfilename + ".mp3"
            MP3.exportMp3(
                activity, closelist, recorder, targetPath,
                msg, ShareSongRunnable(context, targetPath, shortfilename)
            )
        }

        /**
         * Exports the recorder as "<name>.mp3" in the music directory like exportToMusic, then
         * hands the path to a RingtoneSetterRunnable.
         */
        fun makeRingtone(
            c: Context,
            recorder: Recorder,
            closelist: ArrayList<Runnable>,
            shortfilename: String
        ) {
            val activity = c as Activity
            // Unlike export and share, this asks for the permission to change system settings
            // instead of storage permissions and stops while it is not granted.
            if (!AppUtils.requestWriteSettings(activity)) return
            recorder.stopPlayback()
            val targetPath = AppUtils.getMusicDirPath() + "/" + shortfilename + ".mp3"
            MP3.exportMp3(
                activity, closelist, recorder, targetPath,
                "Preparing ringtone. This can take several minutes!",
                RingtoneSetterRunnable(targetPath, shortfilename, c, closelist)
            )
        }
	}

	// On-screen buttons
	lateinit var pitchbendButton : BitmapItem
	/**
	 * The buttons this class draws or hit-tests are created once, in the block of onSizeChanged
	 * that runs while recordingButton is null. Every later size change only moves and resizes
	 * them.
	 */
	lateinit var rotoButton : BitmapItem
	lateinit var VibraButton : BitmapItem
	lateinit var EchoButton : BitmapItem
	lateinit var fadeInButton : BitmapItem
	lateinit var playButton : BitmapItem
	lateinit var editButton : BitmapItem
	lateinit var BackButton : BitmapItem
	lateinit var KeyCountUpButton : BitmapItem
	lateinit var KeyCountDownButton : BitmapItem
	lateinit var FilterButton : BitmapItem
	lateinit var ReverbButton : BitmapItem
	lateinit var DelayButton : BitmapItem
	lateinit var ChorusButton : BitmapItem
	lateinit var startButton : BitmapItem   //start stop button
	lateinit var syncButton : BitmapItem
	lateinit var bassEnableButton : BitmapItem
	lateinit var repeatButton : BitmapItem
	lateinit var changeKeyboardButton : BitmapItem
	lateinit var demoButton : BitmapItem
	lateinit var settingsButton : BitmapItem
	lateinit var exitButton : BitmapItem
	lateinit var AchievementsButton : BitmapItem
	//list of functions to call when the app is closing
	lateinit var closeList : ArrayList<Runnable>
	/**
	 * Despite its name, this holds the remix state: startRemix sets it to 1, and the save, cancel
	 * and undo actions reset it to 0. toggleRecording chooses its hint from it. While it is above
	 * 0, onRecordingStopped merges recorder[1] into the new take and shows the remix popup.
	 */
	private var downX = 0
	private var lastCheckedChallenges = 0
	private var lastNumberPressed = 0
	/**
	 * Divisor for the key width, set by layoutKeys. In mode 1 it is the number of white keys on
	 * screen; in the other modes it is Keyboard.keyCount, because every key is equally wide.
	 * onSizeChanged divides by it in integer arithmetic, so a value of 0 throws there and ends in
	 * its catch block.
	 */
	private var whiteKeyCount = 0
	private var recentChange = 0
	/**
	 * Uptime of the last note that counted toward Keyboard.subscriptionTime. It only advances when
	 * a note counts. After a pause, notes at 1000, 1150 and 1300 ms count at 1000 and 1300 but not
	 * at 1150, since 1150 is only 150 ms after the last counted note.
	 */
	private var lastNotePlayed = 0L
	/**
	 * Cleared when toggleRecording starts a countdown and set when onRecordingStopped runs.
	 */
	internal var countdownCanceled = false
	/**
	 * Sound ids returned by SoundPlayer.load for the raw resources one to four. loadSounds
	 * overwrites all four each time it runs.
	 */
	var one = 0
	var two = 0
	var three = 0
	var four = 0
	// Touch state
	private var eventX = 0
	/**
	 * Together with eventX, the touch point where the current knob drag began, recorded on
	 * ACTION_DOWN. adjustSetting measures every later move from this point, so the drag is
	 * absolute and does not build up small errors from move to move.
	 */
	private var eventY = 0
	/**
	 * Knob value at the start of the drag. adjustSetting adds the whole drag distance to it on
	 * each move.
	 */
	private var eventOldValue = 0f
	/**
	 * ACTION_DOWN plays a touched key only while this is 0.
	 */
	private var playback = 0
	lateinit var dualButton : BitmapItem
	lateinit var splitButton : BitmapItem
	lateinit var resetButton : BitmapItem
	lateinit var lessonButton : BitmapItem
	lateinit var shopButton : BitmapItem
	lateinit var AccentButton : BitmapItem
	lateinit var newsButton : BitmapItem
	lateinit var ChordButton : BitmapItem
	lateinit var ChartsButton : BitmapItem
	lateinit var helpButton : BitmapItem
	lateinit var keyboardButton : BitmapItem
	lateinit var metronomFixButton : BitmapItem
	lateinit var coinFont : Paint
	lateinit var keyboardFont : Paint
	lateinit var keyboardFontGrey : Paint
	lateinit var keyboardSmallFont : Paint
	private var onSoundRestart: Runnable? = null
	/**
	 * The single hint panel on screen. Each handler dismisses the previous panel before assigning
	 * a new one, so hints replace each other instead of stacking.
	 */
	private var editHint: SlidePanel? = null
	private var demoInterrupted = false
	/**
	 * Despite its name, this is the remix loop flag. startRemix stores isDual here and
	 * getRemixMode returns it. It also picks the hint wording, and onRecordingStopped passes it to
	 * mergeFrom.
	 */
	private var isAnimating = false
	/**
	 * Null until onSizeChanged loads the keyboard surface; onDraw draws nothing while it is null.
	 */
	private var backgroundBitmap: Bitmap? = null    //keyboard
	/**
	 * Ratio of the view width to the source width of the keyboard surface bitmap, set in
	 * onSizeChanged. knotsToKmh, knotsToKmhWithOffset, scaled and scaledY all multiply by it.
	 * Before the first size change, every control position therefore comes out as 0 or as the bare
	 * offset.
	 */
	private var scale = 0f
	/**
	 * Vertical pixel shift set in onSizeChanged: Keyboard.screenHeight minus 91% of the surface
	 * bitmap height minus the white key height. For a 600 px screen, a 300 px surface and 220 px
	 * keys it is 600 − 273 − 220 = 107. knotsToKmhWithOffset and scaledY add it, which keeps those
	 * controls on the surface.
	 */
	private var offset = 0
	//Associated widgets
	lateinit var chart: ChartsPanel
	/**
	 * Synchronous-start flag, shown by syncButton. playKey starts the backing track on the next
	 * note that reaches the sound thread, then clears it. toggleStartMode flips it.
	 */
	private var recordingActive = false
	private var currentSample: Instruments.Tune? = null
	/**
	 * Nullable, unlike the other buttons. onSizeChanged treats null here as the sign that no
	 * button has been created yet, so it must stay null until that block runs.
	 */
	var recordingButton: BitmapItem? = null
	lateinit var songProgress: ProgressBar
	/**
	 * Ten recorders, created once by initialize even if initialize runs again. Index 0 holds the
	 * working recording: live recording, demo, playback after recording, saving and export. Index
	 * 1 holds the copy used for play mode, remix backing and undo. The third constructor argument
	 * runs 100, 200 … 1000 by index.
	 */
	lateinit var recorder: Array<Recorder>
	lateinit var parentView: View
	/**
	 * Created by initialize with recorder[0]. Its mode decides what the arrows and display taps
	 * change, and most toggles below set it. Its button rectangles are laid out at the end of
	 * onSizeChanged.
	 */
	lateinit var keyboardDisplay: KeyboardDisplay

	// images
	lateinit var keyBitmap: Bitmap
	lateinit var keyPressedBitmap: Bitmap
	lateinit var keyGamelanBitmap: Bitmap
	lateinit var blackKeyBitmap: Bitmap
	lateinit var blackKeyBitmap2: Bitmap
	lateinit var blackKeyBigBitmap: Bitmap
	lateinit var blackKeyPressedBitmap: Bitmap
	lateinit var backgroundBitmap2: Bitmap
	/**
	 * Note-name tables of 300 entries each, indexed by octave × 12 + step. The loops fill 24
	 * octaves, entries 0..287, and the remaining entries stay empty. onDraw reads them at keyPitch
	 * + 35. keyNames2 and keyNames3 use the same layout with solfège and sargam names.
	 */
	lateinit var keyNames: Array<String>
	lateinit var keyNames2: Array<String>
	lateinit var keyNames3: Array<String>
	lateinit var knobBitmap: Bitmap
	lateinit var knobOffBitmap: Bitmap
	lateinit var knobHaloBitmap: Bitmap

	/**
	 * Must be an Activity, because the hint panels, popups and permission requests cast it.
	 * initialize sets it, so any handler that runs before initialize throws.
	 */
	lateinit var activityContext: Context
	//hold arrays for keyboard states
	lateinit var keyPressed: IntArray
	/**
	 * Per-key press depth that drives both drawing and sound updates. pressKey sets it to 5; each
	 * frame with the key held adds 2 while it is below 10 (5, 7, 9, 11), and each frame after
	 * release subtracts 1. A released key is therefore drawn pressed for up to 11 frames. Pitch
	 * bend and the volume knobs retune every key with a value above 0.
	 */
	lateinit var keyStuck: IntArray
	lateinit var instrumentButton : BitmapItem
	lateinit var accButton : BitmapItem
	lateinit var drumsButton : BitmapItem
	private var enabled = true
	/**
	 * Shared by the drawing code in onDraw. It lowers the alpha to draw a locked pitch bend button
	 * and restores 255 right after.
	 */
	private var paint = Paint()
	/**
	 * Key bitmaps are made 10% larger than their slot in both directions, so neighbouring keys
	 * overlap slightly and no gap shows.
	 */
	private var keyOverlap = 1.1f
	/**
	 * Last touch position per pointer id. 101 entries, so indices 1..100 can be used directly.
	 */
	private val lastX = IntArray(101)
	private val lastY = IntArray(101)
	/**
	 * One entry per pointer index: the volume control (1-4) that pointer started on. 0 means no
	 * setting drag.
	 */
	private val pointerKey = IntArray(101)
	private val mainHandler = Handler()
	private var updateInterval = 1000
	private val repeatHandler = Handler()
	private val delayHandler = Handler()
	var selectedIndex = -1
	private var zoom = 1.0f
	private var lastKey = -1
	private var notes = ArrayList<Instruments.Tune>()
	/**
	 * These arrays are sized once, from keyCount at construction, with ten spare slots. With the
	 * default of 101 they hold 111 entries. Changing keyCount later does not resize them.
	 */
	private var keyPositions = FloatArray(keyCount + 10)
	/**
	 * Hardware key codes by slot, rewritten on every indexOfKeyCode call; only slots 1..38 are
	 * filled.
	 */
	private var keyCodes = IntArray(keyCount + 10)
	private var keyWidths = FloatArray(keyCount + 10)
	private var keyStates = IntArray(keyCount + 10)
	private var keyColors = IntArray(keyCount + 10)
	private var keyHeights = FloatArray(keyCount + 10)
	private var keyMatrix = Matrix()

	lateinit var panButton: BitmapItem
	lateinit var ABButton: BitmapItem
	lateinit var ChatButton: BitmapItem
	lateinit var Coin: BitmapItem
	lateinit var SpeedUp: BitmapItem
	lateinit var SpeedDown: BitmapItem
	lateinit var ShiftUp: BitmapItem
	lateinit var ShiftDown: BitmapItem
	// remaining frames for which another redraw is scheduled
	private var redrawCount = 0
	/**
	 * Reused for all four knobs; each knob resets it before building its transform.
	 */
	private val matrix = Matrix()
	/**
	 * Multiplier applied to keyPitch of every held key; 1 means no bend. applyPitchBend sets it
	 * from the wheel touch. The thread started when the wheel finger lifts walks it back to 1 in
	 * steps of 0.01.
	 */
	private var pitchbend = 1f
	/**
	 * Pointer id of the finger that owns the wheel, or -1 when none does. It is volatile because
	 * the return thread polls it: a new finger on the wheel sets it, which stops that thread.
	 */
	@Volatile
	private var pitchbendFinger = -1
	/**
	 * Index of the lowest held key, or 1000 when none is held. playKey moves the bass line to a
	 * new lower key, and releaseKey2 searches for the next one when that key is released.
	 */
	private var lowestKeyDown = 1000
	internal val countdownTimer = Handler()
	/**
	 * Recording countdown. toggleRecording starts a new countdown only while this is -1, and then
	 * sets it to 4.
	 */
	internal var countdown = -1
	/**
	 * Ticker built with this view. toggleRecording runs it after any running playback has been
	 * stopped. It runs on the stopping thread when a stop was needed and on the calling thread
	 * otherwise.
	 */
	private val invalidator = CountdownTicker(this)
	private var samples: ArrayList<Instruments.Instrument> = ArrayList()
	internal var isSync = false
	internal val timer = Handler()
	internal val recordingTimer = Handler()
	//hold position arrays for keys
	/**
	 * Per-key type, pitch and x position. Per-key arrays are indexed by key. A size of keyCount+10
	 * makes indices 0 to keyCount+9 valid. Sized keyCount + 10 because layoutKeys writes keyX up
	 * to index Keyboard.keyCount + 2, after clamping Keyboard.keyCount to keyCount. Index 0 is the
	 * start-offset key, so real keys run from 1. The 10 extra slots give the loops headroom past
	 * the last key index.
	 */
	private var keyTypes = IntArray(keyCount + 10)
	private var keyPitch = FloatArray(keyCount + 10)
	private var keyX = FloatArray(keyCount + 10)
	private var keyVolume = FloatArray(keyCount + 10)
	private var keyY = IntArray(keyCount + 10)

	/**
	 * Both constructors leave all lateinit state unset. initialize and a size change with nonzero
	 * width and height must run before the view is drawn or touched.
	 */
	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	/**
	 * Switches play mode, and does nothing without storage permission. Stopping ends recorder[1]'s
	 * playback and returns the display to instrument mode. Starting only deselects edit and turns
	 * on the PLAY display, where a recording is chosen with the arrows and started from the
	 * display; nothing is played here.
	 */
	private fun togglePlay() {
		if (!AppUtils.requestTwoPermissions(activityContext as Activity, "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
			return
		}
		if (playButton.isSelected) {
			recorder[1].stopPlayback()
			keepScreenOn = false
			playButton.isSelected = false
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.INSTRUMENT
			invalidate()
		} else {
			editButton.isSelected = false
			playButton.isSelected = true
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.PLAY
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"<b>Play recording:</b><br> Choose one of your recordings with the \u25b2 \u25bc arrows and then tap on the display to play it back!") as View,
						20, 8000L, SlidePanel.POSITION_TOP)
			}
		}
	}

	/**
	 * Effect toggle with three outcomes. When off, the level's sign flips to positive, the button
	 * is selected and the display shows ECHO. When on but another display mode is showing, only
	 * the display switches to ECHO, so the first tap brings up the controls. When on with ECHO
	 * showing, the button is deselected, the level goes negative and the display returns to
	 * INSTRUMENT.
	 */
	private fun toggleEcho() {
		if (EchoButton.isSelected) {
			if (keyboardDisplay.mode != KeyboardDisplay.DisplayMode.ECHO) {
				keyboardDisplay.mode = KeyboardDisplay.DisplayMode.ECHO
				return
			}
			EchoButton.isSelected = false
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.INSTRUMENT
			// Negating keeps the mode for the next enable. For example, 3 becomes -3 on
			// disable and returns to 3 on enable.
			Keyboard.echoLevel = -Keyboard.echoLevel
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext, "Echo effect disabled.") as View,
						20, 4000L, SlidePanel.POSITION_TOP)
			}
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"<b>Echo effect:</b><br> Play the keyboard with echo! Use the \u25b2 \u25bc arrows to change the strength of the effect.") as View,
						20, 15000L, SlidePanel.POSITION_TOP)
			}
			EchoButton.isSelected = true
			Keyboard.echoLevel = -Keyboard.echoLevel
			// Zero negates to zero, so a mode that was never set starts at 1.
			if (Keyboard.echoLevel == 0) {
				Keyboard.echoLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.ECHO
		}
		invalidate()
	}

	/**
	 * Same three outcomes as toggleEcho, applied to Keyboard.rotoLevel and the ROTO display. The
	 * difference is that the tap which only switches the display also shows a hint.
	 */
	private fun toggleRoto() {
		if (rotoButton.isSelected) {
			val panel: SlidePanel
			if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.ROTO) {
				rotoButton.isSelected = false
				Keyboard.rotoLevel = -Keyboard.rotoLevel
				keyboardDisplay.mode = KeyboardDisplay.DisplayMode.INSTRUMENT
				invalidate()
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext, "Rotation effect disabled.") as View,
						20, 4000L, SlidePanel.POSITION_TOP)
			} else {
				keyboardDisplay.mode = KeyboardDisplay.DisplayMode.ROTO
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"Tap again to disable the rotation effect, or use the display to change it!") as View,
						20, 4000L, SlidePanel.POSITION_TOP)
			}
			editHint = panel
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"<b>Rotation effect:</b><br> All notes you play will gently vibrate in volume! Tap the display to choose a style. Use the \u25b2 \u25bc arrows to change the strength.") as View,
						20, 15000L, SlidePanel.POSITION_TOP)
			}
			// The sign flip restores the style kept from the last disable. Zero is raised to 1
			// on the next line.
			Keyboard.rotoLevel = -Keyboard.rotoLevel
			if (Keyboard.rotoLevel == 0) {
				Keyboard.rotoLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.ROTO
			rotoButton.isSelected = true
			invalidate()
		}
	}

	/**
	 * Mirrors toggleRoto for Keyboard.vibraLevel, VibraButton and the VIBRA display.
	 */
	private fun toggleVibra() {
		if (VibraButton.isSelected) {
			val panel: SlidePanel
			if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.VIBRA) {
				VibraButton.isSelected = false
				keyboardDisplay.mode = KeyboardDisplay.DisplayMode.INSTRUMENT
				Keyboard.vibraLevel = -Keyboard.vibraLevel
				invalidate()
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext, "Vibration effect disabled.") as View,
						20, 4000L, SlidePanel.POSITION_TOP)
			} else {
				keyboardDisplay.mode = KeyboardDisplay.DisplayMode.VIBRA
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"Tap again to disable the vibration effect, or use the display to change it!") as View,
						20, 4000L, SlidePanel.POSITION_TOP)
			}
			editHint = panel
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.createTextView(activityContext,
								"<b>Vibration effect:</b><br> All notes you play will gently vibrate in pitch! Tap the display to choose a style. Use the \u25b2 \u25bc arrows to change the strength.") as View,
						20, 15000L, SlidePanel.POSITION_TOP)
			}
			VibraButton.isSelected = true
			// The sign flip restores the style kept from the last disable. Zero is raised to 1
			// so the effect is never enabled with style 0.
			Keyboard.vibraLevel = -Keyboard.vibraLevel
			if (Keyboard.vibraLevel == 0) {
				Keyboard.vibraLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.DisplayMode.VIBRA
			invalidate()
		}
	}

    /**
     * This is called to check if the user has selected a key
     */
    private fun hitTest(x: Int, y: Int): Pair<Int, Boolean> {
        // Returns (key index, true) for a black key, (key index, false) for any other key and (-1,
        // true) when no key is hit; the second value reaches playKey as isBlackKey. Black keys are
        // tested first because they lie on top of the white keys. A zero whiteKeyCount is only
        // logged, and the scan still runs.
        if (whiteKeyCount == 0) AppUtils.log("Impossible Keycount!")
        // Touches above the top edge of the key row (screenHeight minus the white key
        // height) count as a miss, returned as (-1, true).
        if (y < Keyboard.screenHeight - keyBitmap!!.height) return Pair(-1, true)
        // Hit button
        if (Keyboard.isSoundsLoaded && x < knotsToKmh(50)) return Pair(-1, true)
        var blackKeyDelta = 0f
        // With bigger black keys, the black key hit zone widens by 17% of the black
        // key width on each side. With a width of 100 the zone runs from keyX - 17 to keyX + 73
        // instead of keyX to keyX + 56.
        if (Keyboard.biggerBlackKeys > 0) {
            blackKeyDelta = blackKeyBitmap2!!.width * 0.17f
        }
        // The black key scan covers indexes 0..keyCount+1, one more on each side than the
        // white key scan, so the arrays must hold at least keyCount+2 entries.
        for (key in 0..Keyboard.keyCount + 1) if (keyTypes[key] == 2 && x > keyX[key] - blackKeyDelta && x < keyX[key]
            + blackKeyBitmap2!!.width * .56f
            + blackKeyDelta && y < Keyboard.screenHeight - keyBitmap!!.height
            + blackKeyBitmap2!!.height
        )
            // Reached only when the touch lies between the key's widened left and right edges and
            // above the black key's lower edge, which is one black key height below the top of the
            // key row. Lower touches fall through to the white key scan.
            return Pair<Int, Boolean>(key, true)

        // Only x is tested here, because the first check already placed y inside the key row.
        // Types 1, 3, 4 and 5 are the full-height keys produced by the three layout modes. The
        // first key whose span contains x wins, so with overlapping bitmaps the lower index takes
        // the shared strip.
        for (key in 1..Keyboard.keyCount) {
            if ((keyTypes[key] == 1 || keyTypes[key] == 3 || keyTypes[key] == 4 || keyTypes[key] == 5) && x > keyX[key] && x < keyX[key] + keyBitmap!!.width) return Pair<Int, Boolean>(
                key, false
            )
        }
        // Reached for touches in the key row that fall between or beyond the laid-out keys.
        return Pair(-1, true)
    }

    /**
     * Bends all held keys in two cases. The first is a touch in the wheel area: pitch bend on, x
     * between 0 and knotsToKmh(30), and y below knotsToKmhWithOffset(155). The second is a touch
     * from the finger that already owns the wheel, which keeps bending after it leaves that area
     * because its id matches pitchbendFinger.
     */
    private fun applyPitchBend(x: Int, y: Int, event: MotionEvent, pointerIndex: Int) {
        if (Keyboard.isSoundsLoaded && x > 0 && x < knotsToKmh(30) && y > knotsToKmhWithOffset(155) ||
            pitchbendFinger == event.getPointerId(pointerIndex)
        ) {
            // The offset from the 220 line is divided by knotsToKmh(130), then by 3.2 below the
            // line or 3.8 above it, then by 2, and multiplied by pitchBendStrength. With strength 1,
            // one full unit below gives 1 - 1/6.4 = 0.84375, and one unit above gives 1 + 1/7.6 ≈
            // 1.132.
            if (y > knotsToKmhWithOffset(220)) pitchbend =
                1f - (y - knotsToKmhWithOffset(220)) / knotsToKmh(
                    130
                ).toFloat() / 3.2f / 2f * Keyboard.pitchBendStrength else pitchbend =
                1f - (y - knotsToKmhWithOffset(220)) / knotsToKmh(
                    130
                ).toFloat() / 3.8f / 2f * Keyboard.pitchBendStrength
            // The first finger in the wheel area takes ownership. A second finger there still
            // changes the bend but does not take over.
            if (pitchbendFinger == -1) pitchbendFinger = event.getPointerId(pointerIndex)
            // Every held key (keyStuck above 0) is retuned live with the sessionKey transposition
            // added, so notes already sounding follow the wheel.
            for (key in 0..Keyboard.keyCount + 1) {
                if (keyStuck[key] > 0) {
                    Keyboard.soundThread.adjustPitch(
                        key,
                        keyPitch[key] * pitchbend + Keyboard.sessionKey
                    )
                    // The recorder stores the bent pitch without the sessionKey offset that
                    // is added for live playback.
                    if (recorder!![0].isRecording()) recorder!![0].recordPitchBend(
                        key,
                        keyPitch[key] * pitchbend
                    )
                }
            }
        }
    }

    /**
     * Same three outcomes as toggleEcho for Keyboard.fadeIn and the FADE display; the tap that
     * only switches the display also shows a hint.
     */
    private fun toggleFadeIn() {
        if (fadeInButton!!.isSelected) {
            fadeInButton!!.isSelected = false
            // The button is deselected just above, but this path leaves Keyboard.fadeIn positive.
            // onDraw selects the button again from that sign, so the effect stays on and only the
            // display changes.
            if (keyboardDisplay.mode != KeyboardDisplay.DisplayMode.FADE) {
                keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.FADE)
                if (showHints) {
                    editHint?.dismiss(activityContext as Activity)

                    editHint =
                        SlidePanel(
                            activityContext as Activity,
                            Keyboard.createTextView(
                                activityContext,
                                "Tap again to disable the fade in effect, or use the display to change the fade time!"
                            ),
                            20,
                            4000,
                            SlidePanel.POSITION_TOP
                        )
                }
                return
            } else {
                keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
                // The sign of fadeIn marks the effect as on or off. Negating it switches the
                // effect; its duration stays in Keyboard.sampleRate.
                Keyboard.fadeIn = -Keyboard.fadeIn
                if (showHints) {
                    editHint?.dismiss(activityContext as Activity)

                    editHint =
                        SlidePanel(
                            activityContext as Activity,
                            Keyboard.createTextView(activityContext, "Fade in effect disabled."),
                            20,
                            4000,
                            SlidePanel.POSITION_TOP
                        )
                }
            }
        } else {
            if (showHints) {
                editHint?.dismiss(activityContext as Activity)

                editHint = SlidePanel(
                    activityContext as Activity,
                    Keyboard.createTextView(
                        activityContext,
                        "<b>Fade in effect:</b><br>" +
                                " All played notes will fade in, making them sound smoother!" +
                                " Use the \u25b2"
                                + " \u25bc arrows to change the fade in duration (max 20)."
                    ),
                    20,
                    10000,
                    SlidePanel.POSITION_TOP
                )
            }
            fadeInButton!!.isSelected = true
            Keyboard.fadeIn = -Keyboard.fadeIn
            // Zero negates to zero, so an effect with no stored level starts at 1.
            if (Keyboard.fadeIn == 0) Keyboard.fadeIn = 1
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.FADE)
        }
        this.invalidate()
    }

    /**
     * Starts or stops playing the demo song
     */
    private fun toggleDemo() {
        // Flips the button first, then acts on the new state. Selected loads and plays the current
        // instrument's preview; deselected stops recorder[0].
        demoButton!!.isSelected = !demoButton!!.isSelected
        this.invalidate()
        if (demoButton!!.isSelected) {
            // Only instruments with a previewResId above 0 load a demo.
            if (Instruments.instruments.get(Keyboard.selectedInstrumentIndex).previewResId > 0) try {
                recorder!![0].loadFromFile(
                    activityContext,
                    "",
                    Instruments.instruments.get(Keyboard.selectedInstrumentIndex).previewResId
                )
                // A manual stop of the last demo left demoInterrupted set, as an interrupted playback
                // skips its callback.
                demoInterrupted = false
                recorder!![0].startPlayback(Runnable {
                    // A manual stop sets demoInterrupted, so a callback still to come leaves the button
                    // alone. The callback then clears the flag.
                    if (!demoInterrupted) {
                        demoButton.isSelected = false
                        this@KeyboardWidget.postInvalidate()
                    }
                    demoInterrupted = false
                }, null, false, this@KeyboardWidget)

                // A separate thread mirrors the recorder's events onto the key images while the
                // demo plays.
                playRecorder(recorder!![0])
            } catch (e: Exception) {
            }
        } else {
            recorder!![0].stopAll()
            // Set after stopAll(); the next start clears it.
            demoInterrupted = true
        }
    }

    /**
     * Toggles pitch bend
     */
    private fun togglePitchBend() {
        // Pitch bend stays locked until the level reaches 7. Below that, only a notice is
        // shown.
        if (Achievements.currentLevel() < 7) {
            (SlidePanel(
                activityContext as Activity,
                Keyboard.createTextView(activityContext, "<b>Pitch Bend distortion is unlocked at level 7!</b>"),
                20,
                4000,
                SlidePanel.POSITION_TOP
            ))
        } else {
            // Enabling sets Keyboard.isSoundsLoaded, the flag that hitTest, layoutKeys,
            // onSizeChanged and onDraw read as "wheel shown", and removes two keys to make room.
            // Disabling clears the flag and adds the two keys back. For example, 22 keys become 20
            // with the wheel and 22 again without it.
            if (pitchbendButton!!.isSelected) {
                pitchbendButton!!.isSelected = false
                Keyboard.isSoundsLoaded = false
                Keyboard.keyCount = Keyboard.keyCount + 2
            } else {
                if (showHints) {
                    editHint?.dismiss(activityContext as Activity)

                    editHint = SlidePanel(
                        activityContext as Activity,
                        Keyboard.createTextView(
                            activityContext,
                            "<b>Pitch Bend:</b>" +
                                    " Twist the wheel up and down with your finger while you play to create distorted sounds!"
                        ),
                        20,
                        5000,
                        SlidePanel.POSITION_TOP
                    )
                }
                pitchbendButton!!.isSelected = true
                Keyboard.isSoundsLoaded = true
                Keyboard.keyCount = Keyboard.keyCount - 2
            }
            // Calling onSizeChanged with the stored screen size rebuilds the key bitmaps for the
            // changed key area. It also reruns layoutKeys with the new left margin.
            this.enabled = true
            this.onSizeChanged(
                Keyboard.screenWidth,
                Keyboard.screenHeight,
                Keyboard.screenWidth,
                Keyboard.screenHeight
            )
            this.invalidate()
        }
    }

    /**
     * Bound to exitButton in onTouchEvent; it finishes the activity through AppUtils.
     */
    private fun showHelp() {
        AppUtils.finishActivity(activityContext as Activity)
    }

    private fun openSettings() {
        val preferences = Intent().setClass(activityContext, Settings::class.java)
        activityContext.startActivity(preferences)
    }

    /**
     * Chat.privateMode is set before the activity starts. onTouchEvent only calls this while
     * Chat.unreadCount is above 0.
     */
    private fun openChat() {
        Chat.privateMode = true
        activityContext.startActivity(Intent().setClass(activityContext, Chat::class.java))
    }

    /**
     * **************************************************************************** Instrument selector *********************************************************************
     */
    private fun showInstrumentSelector() {
        // Only switches the display and shows a hint. The arrow handling that actually changes the
        // instrument belongs to keyboardDisplay.
        keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
        if (showHints) {
            editHint?.dismiss(activityContext as Activity)

            editHint =
                SlidePanel(
                    activityContext as Activity, Keyboard.createTextView(
                        activityContext,
                        "<b>Instrument selector</b>" +
                                "<br> Use the arrows \u25c0 \u25b6 to select a different instrument! If you collect more instruments in the music shop, you will find them here!"
                    ), 20, 10000, SlidePanel.POSITION_TOP
                )
        }
    }

    /**
     * **************************************************************************** Bass sound selector *********************************************************************
     */
    private fun showBassSelector() {
        keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.BASS)
        if (showHints) {
            editHint?.dismiss(activityContext as Activity)

            editHint = SlidePanel(
                activityContext as Activity, Keyboard.createTextView(
                    activityContext,
                    "<b>Accomodation selector</b>" +
                            "<br> Use the arrows \u25c0 \u25b6 to select automatic accomodation. You will hear it when <b>BASS</b> and <b>START</b> are pressed!"
                ), 20, 10000, SlidePanel.POSITION_TOP
            )
        }
    }

    /**
     * **************************************************************************** Music generator drum sound selector *********************************************************************
     */
    private fun showDrumSelector() {
        keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.DRUMS)
        if (showHints) {
            editHint?.dismiss(activityContext as Activity)

            editHint =
                SlidePanel(
                    activityContext as Activity, Keyboard.createTextView(
                        activityContext,
                        "<b>Drum selector</b>" +
                                "<br> Use the arrows \u25c0 \u25b6 to select your drums! Press <b>START</b> to hear them! If you collect more drums in the music shop, you will find them here!"
                    ), 20, 10000, SlidePanel.POSITION_TOP
                )
        }
    }

    /**
     * Moves the key row by one scrollSpeed step, or by two in mode 1 when the new first key is
     * black. Up only moves while scrollSpeed is below 23 and down only while it is above -26, so
     * the range ends at 23 and -26. From 22, an upward shift gives 23 and no second step, even if
     * key 1 is then black.
     */
    private fun shiftOctave(up: Boolean) {
        var i: Int
        val offset = if (up) 1 else -1
        if (Keyboard.scrollSpeed < 23 && up || Keyboard.scrollSpeed > -26 && !up) {
            i = 1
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
            i = 1
            val keyTotal = Keyboard.keyCount
            // Clears the press state of keys 1..Keyboard.keyCount. Without this, keys would stay
            // drawn down, or be retuned, at the pitches of the new layout.
            while (i <= keyTotal) {
                keyPressed[i] = 0
                keyStuck[i] = 0
                i++
            }
            invalidate()
        }
        // stop every sounding note
        i = 0
        // Stop jobs go to channels 0..58, the same range playRecorder treats as key channels. They
        // are sent even when the bounds blocked the shift.
        while (i <= 58) {
            Keyboard.soundThread.addJob(SoundThread.JobType.STOP, i, 0f, Instruments.instruments[0], Instruments.instruments[0], 0f, 0, 0, Keyboard.echoLevel, Keyboard.fadeIn, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, Keyboard.sampleRate)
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
        // The guard uses the companion keyCount (101), not Keyboard.keyCount. It also drops the -1
        // that indexOfKeyCode and hitTest return for no key.
        if (relativeKey > keyCount || relativeKey < 0) {
            AppUtils.log("Playkey: relativekey was $relativeKey")
            return
        }
        // Stored so that adjustSetting can replay held keys at the height where they were touched.
        this.keyY[relativeKey] = keyY
        // The live job and the recorded action both use these two values, read once here.
        val adj = Keyboard.fadeIn
        val freqRate = Keyboard.sampleRate
        // The base volume is the first knob (keyAlpha). In split mode, keys above the split point
        // Keyboard.chordType use the second knob (keyScalePressed) instead; onDraw only draws that
        // knob as active while split is on.
        var keySound = Keyboard.keyAlpha

        if (Keyboard.hasFocus && relativeKey > Keyboard.chordType) {
            keySound = Keyboard.keyScalePressed
        }
        // Runs on every call, including the volume-only updates from finger moves. Each touch
        // therefore queues a reload of sounds one to four and one run of onSoundRestart.
        Keyboard.runInBackground(Runnable {
            refresh(this@KeyboardWidget)
            if (onSoundRestart != null) {
                onSoundRestart!!.run()
            }
        })
        var totalVolume = 1f

        // the volume follows the height of the touch on the key
        if (Keyboard.softKeys) {
            val volume: Float
            // The volume falls as the touch moves up the key: 1 at the key's bottom edge and 0 at
            // 1.3 key heights above it. For a white key 200 px high on a 1000 px screen, a touch
            // at y = 870 gives 1 − 130/260 = 0.5. Black keys measure from their own bottom edge
            // and with their own height.
            if (isBlackKey) {
                val baseHeight = Keyboard.screenHeight - keyBitmap.height
                volume = 1f - (baseHeight + blackKeyBitmap2.height - keyY).toFloat() / (blackKeyBitmap2.height * 1.3f)
            } else {
                volume = 1f - (Keyboard.screenHeight - keyY).toFloat() / (keyBitmap.height * 1.3f)
                AppUtils.log("Reduced Volume: Height was " + Keyboard.screenHeight + " y was " + keyY + " and key height is " + keyBitmap.height + " resulting in " + volume)
            }
            // Touches more than 1.3 key heights up would give a negative value, so 0 is the floor.
            totalVolume = Math.max(volume, 0f)

            if (sound) {
                // only change the volume if it has changed by more than 0.1f
                if (Math.abs(keyVolume[relativeKey] - keySound * totalVolume) > 0.1f) {
                    keySound = keySound * totalVolume
                    keyVolume[relativeKey] = keySound
                    AppUtils.log("Playing: Adjusting Volume to " + totalVolume + " for " + relativeKey)

                    Keyboard.soundThread.adjustVolume(relativeKey, keySound)

                    // While recording, the new volume is stored for the key so playback repeats
                    // the change.
                    if (recorder[0].isRecording) {
                        recorder[0].recordVolume(relativeKey, keySound)
                    }
                }
            }
        }

        if (!sound) {
            // a note played 200 ms or more after the last one counts as a new one
            val currentPlayed = AppUtils.uptime()
            if (currentPlayed - lastNotePlayed > 200) {
                lastNotePlayed = currentPlayed
                Keyboard.subscriptionTime = Keyboard.subscriptionTime + 1
            }

            // The bass line follows the lowest held key: a lower key replaces it and a higher one
            // does not. BackingTrack receives that key's pitch as its only bass key.
            if (relativeKey < lowestKeyDown) {
                AppUtils.log("Changing backing to " + relativeKey + "!")
                lowestKeyDown = relativeKey
                BackingTrack.setBassKeys(intArrayOf(keyPitch[relativeKey].toInt()))
            }

            // Counts every new note, unlike subscriptionTime, which skips notes closer than 200
            // ms.
            Keyboard.maxSuggestions = Keyboard.maxSuggestions + 1

            var mainInstrument: Instruments.Instrument = Instruments.instruments[0]
            var backingInstrument: Instruments.Instrument = Instruments.instruments[0]
            // In split mode, keys at or below the split point play the split instrument alone.
            // Otherwise the selected instrument plays, joined by the dual instrument when
            // Keyboard.isSoundEnabled (dual mode) is on. Instrument 0 is passed as the backing
            // instrument when there is no second one.
            if (Keyboard.hasFocus && relativeKey <= Keyboard.chordType) {
                mainInstrument = Instruments.instruments[Keyboard.splitInstrumentIndex]
                backingInstrument = Instruments.instruments[0]
            } else {
                mainInstrument = Instruments.instruments[Keyboard.selectedInstrumentIndex]
                if (Keyboard.isSoundEnabled) {
                    backingInstrument = Instruments.instruments[Keyboard.dualInstrumentIndex]
                }
            }
            // An unavailable main instrument skips the note entirely. Nothing is played or
            // recorded, and a pending synchronous start stays pending.
            if (!mainInstrument.isAvailable) {
                return
            }
            if (!backingInstrument.isAvailable) {
                backingInstrument = Instruments.instruments[0]
            }
            val volume = keySound * totalVolume

            AppUtils.log("Playing $relativeKey with volume $volume rate " + keyPitch[relativeKey] * 1f + "0" + Keyboard.sessionKey)

            // The live pitch adds Keyboard.sessionKey. The recorded pitch below leaves it out, as
            // the pitch-bend records do.
            Keyboard.soundThread.addJob(SoundThread.JobType.PLAY, relativeKey, volume, mainInstrument, backingInstrument, keyPitch[relativeKey] * 1f + 0f + Keyboard.sessionKey, Keyboard.rotoLevel, Keyboard.vibraLevel, Keyboard.echoLevel, adj, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, freqRate)

            if (recorder[0].isRecording) {
                recorder[0].recordAction(SoundThread.JobType.PLAY, relativeKey, volume, mainInstrument, backingInstrument, keyPitch[relativeKey] * 1f + 0f, Keyboard.rotoLevel, Keyboard.vibraLevel, Keyboard.echoLevel, adj, Keyboard.orientation, Keyboard.keyHeight, Keyboard.sustainLevel, freqRate)
            }

            // A note started while the wheel is bent is retuned at once, so it matches the held
            // notes.
            if (pitchbend != 1f) {
                Keyboard.soundThread.adjustPitch(relativeKey, keyPitch[relativeKey] * pitchbend + Keyboard.sessionKey)
                if (recorder[0].isRecording) {
                    recorder[0].recordPitchBend(relativeKey, keyPitch[relativeKey] * pitchbend)
                }
            }

            // The first note that gets this far starts the pending synchronous backing track, then the
            // flag is cleared.
            if (recordingActive) {
                toggleBackingTrack()
                recordingActive = false
            }
        }
    }

    /**
     * Releases a key on the sound side and in the recording. Without sustain, a STOP job goes to
     * the sound thread; with sustain, nothing is sent live. While recording, a STOP or RELEASE
     * action is stored with pitch key − scrollSpeed, and playRecorder adds scrollSpeed back: with
     * scrollSpeed −5, key 10 is stored as 15 and replayed on key 15 − 5 = 10.
     */
    private fun releaseKey2(key: Int) {
        // find the next lowest key that is still pressed
        if (key == lowestKeyDown) {
            lowestKeyDown = 1000
            var i = 0
            while (i < keyCount) {
                if (keyPressed[i] != 0 && i != key) {
                    lowestKeyDown = i
                    // Setting i to keyCount ends the loop after the first hit, so the lowest held
                    // index wins.
                    i = keyCount
                }
                i++
            }
        }
        if (Keyboard.hasFocus) {
            Keyboard.chordType
        }
        val jobType: SoundThread.JobType
        if (!Keyboard.sustainEnabled) {
            Keyboard.soundThread.addJob(SoundThread.JobType.STOP, key, 0f, Instruments.instruments[0], Instruments.instruments[0], 0f, 0, 0, Keyboard.echoLevel, Keyboard.fadeIn, 0, 0, Keyboard.sustainLevel, 0)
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
        recorder[0].recordAction(jobType, key, 0f, Instruments.instruments[0], Instruments.instruments[0], (key - Keyboard.scrollSpeed + 0).toFloat(), 0, 0, Keyboard.echoLevel, Keyboard.fadeIn, 0, 0, Keyboard.sustainLevel, 0)
    }

    private fun loadSounds() {
        one = SoundPlayer.load(activityContext, R.raw.one)
        two = SoundPlayer.load(activityContext, R.raw.two)
        three = SoundPlayer.load(activityContext, R.raw.three)
        four = SoundPlayer.load(activityContext, R.raw.four)
    }

    /**
     * Record button. While recording, it ends the take through onRecordingStopped. Otherwise it
     * needs no countdown running and storage permission. It then selects the button, sets
     * countdown to 4, and stops whichever recorder is playing on a new thread before the ticker
     * runs.
     */
    fun toggleRecording() {
        if (recorder[0].isRecording) {
            onRecordingStopped()
        } else if (countdown == -1 && AppUtils.requestTwoPermissions(activityContext as Activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            recordingButton!!.setSelected(true)

            // the actual recording starts at the end of the countdown
            countdown = 4
            countdownCanceled = false

            // Only one recorder is stopped: recorder[0] if it is playing, otherwise recorder[1].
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
                editHint?.dismiss(activityContext as Activity)
                // downX 0 is a new recording and 1 is a remix prepared by startRemix; other values
                // show no hint.
                if (downX == 0) {
                    editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext, "<b>You are live!</b> Everything you play will be recorded! Press the button again to finish and save the recording!"), 20, 20000L, SlidePanel.POSITION_TOP)
                }
                if (downX == 1) {
                    editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext, "<b>You are remixing!</b> Play along with your old recording! Press the record button again to finish the remix!"), 20, 20000L, SlidePanel.POSITION_TOP)
                }
            }
        }
    }

    /**
     * Starts a remix of the last recording and shows how to go on.
     *
     * @param isDual  whether the old recording is repeated aligned to the full beat
     * @param message message kept for the remix
     */
    private fun startRemix(isDual: Boolean, message: String?) {
        // Prepares a remix without recording anything. Clearing recorder[0]'s playing flag ends
        // any playRecorder thread watching it, and its content is copied into recorder[1] as the
        // backing for the new take. downX becomes 1, so the next record press shows the remix hint
        // and onRecordingStopped merges recorder[1] back in.
        AppUtils.log("KeyboardWidget: Remix pressed!")
        lastMessage = message
        isAnimating = isDual
        downX = 1
        recorder[0].playing
                .set(false)
        // recorder[1] also keeps this copy for the Undo action of the remix save popup.
        recorder[1].copyFrom(recorder[0])
        recordingButton!!.setSelected(true)

        if (showHints) {

            if (isAnimating) {
                editHint?.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext, "<b>Make a remix</b><br> Press the <b>red record button</b> and play along with your first recording, which will be repeated over and over again at the full beat!"), 20, 40000L, SlidePanel.POSITION_TOP)
            } else {
                editHint?.dismiss(activityContext as Activity)

                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext, "<b>Make a remix</b><br> Press the <b>red record button</b> and play along with your first recording. Press it again and you will have made a remix!"), 20, 40000L, SlidePanel.POSITION_TOP)
            }

        } else if (!isAnimating) {
            // Without hints, a toast explains the next step instead; the two texts differ only in
            // the loop remark.
            val toast = Toast.makeText(activityContext, "Press Record to start Mixing!", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 10)
            toast.show()
        } else {
            val toast = Toast.makeText(activityContext, "Press Record to start Mixing - your old recording will be repeated aligned to the full beat!", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 10)
            toast.show()
        }
    }

    private fun toggleStartMode() {
        recordingActive = !recordingActive
        invalidate()
        // recordingActive has already been flipped, so these branches test the new state;
        // switching it off shows no hint and skips toggleBackingTrack.
        if (recordingActive && startButton.isSelected) {
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Short pause</b><br> As soon as you hit the next note, the rhythm will set in again!") as View,
                        20, 10000, SlidePanel.POSITION_TOP)
            }
            // With the backing running, this stops it. playKey restarts it on the next note,
            // because recordingActive is now set.
            toggleBackingTrack()
        } else if (recordingActive && !startButton.isSelected) {
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Syncronous start</b><br> As soon as you hit a note, the rhythm will set in automatically!") as View,
                        20, 10000, SlidePanel.POSITION_TOP)
            }
        }
    }

    private fun increaseLength() {
        // Steps by 2 and keeps Keyboard.keyCount strictly below keyCount.
        if (Keyboard.keyCount + 2 < Companion.keyCount) {
            // From 97 keys this gives 99. From 99, the result 101 would not be below 101, so
            // nothing changes. layoutKeys runs again inside onSizeChanged.
            Keyboard.keyCount = Keyboard.keyCount + 2
            layoutKeys()
            enabled = true
            onSizeChanged(Keyboard.screenWidth, Keyboard.screenHeight, Keyboard.screenWidth, Keyboard.screenHeight)
            invalidate()
        }
    }

    private fun decreaseLength() {
        // Steps down by 2 while the count is above 15, so the lowest results are 14 and 15: 16
        // gives 14, and 17 gives 15.
        if (Keyboard.keyCount > 15) {
            Keyboard.keyCount = Keyboard.keyCount - 2
            layoutKeys()
            enabled = true
            onSizeChanged(Keyboard.screenWidth, Keyboard.screenHeight, Keyboard.screenWidth, Keyboard.screenHeight)
            invalidate()
        }
    }

    private fun increaseDrumSpeed() {
        if (Keyboard.bpm < 296) {
            // Integer division snaps bpm down to a multiple of 5 before stepping, e.g. 47 → 45 →
            // 50; the guard caps the result at 300 (295 → 300).
            Keyboard.bpm = Keyboard.bpm / 5 * 5 + 5
            BackingTrack.setSpeed(Keyboard.bpm.toFloat())
            invalidate()
        }
        // The hint is shown even when the limit blocked the change.
        if (Companion.showHints) {
            if (editHint != null) editHint!!.dismiss(activityContext as Activity)
            editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                    "<b>Drum speed</b><br>Increase the drum speed. As soon as you hit <b>START</b>, you will hear it!") as View,
                    20, 3000, SlidePanel.POSITION_TOP)
        }
    }

    private fun decreaseDrumSpeed() {
        if (Keyboard.bpm > 6) {
            // With multiples of 5, the lowest result is 5: 10 gives 5, and 5 then fails the guard.
            Keyboard.bpm = Keyboard.bpm / 5 * 5 - 5
            BackingTrack.setSpeed(Keyboard.bpm.toFloat())
            invalidate()
        }
        if (Companion.showHints) {
            if (editHint != null) editHint!!.dismiss(activityContext as Activity)
            editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                    "<b>Drum speed</b><br>Decrease the drum speed. As soon as you hit <b>START</b>, you will hear it!") as View,
                    20, 3000, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Flips between drum variations A and B. onDraw sets ABButton's look from
     * BackingTrack.alternate on every frame, so no button update is needed here.
     */
    private fun toggleDrumVariation() {
        BackingTrack.alternate = !BackingTrack.alternate
        invalidate()
        if (Companion.showHints && BackingTrack.alternate) {
            if (editHint != null) editHint!!.dismiss(activityContext as Activity)
            editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                    "<b>Drum Variation B</b><br>As soon as you hit <b>START</b>, you will hear the selected drum pattern in their 2nd style.") as View,
                    20, 10000, SlidePanel.POSITION_TOP)
        }
        if (Companion.showHints && !BackingTrack.alternate) {
            if (editHint != null) editHint!!.dismiss(activityContext as Activity)
            editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                    "<b>Drum Variation A</b><br>As soon as you hit <b>START</b>, you will hear the selected drum pattern in their normal style.") as View,
                    20, 10000, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Turns the bass line on or off through BackingTrack.setEnabled; the drums are not touched.
     * Enabling also opens the BASS display, where the arrows choose the bass style. onDraw
     * re-derives the button from BackingTrack.isEnabled() on every frame.
     */
    private fun toggleBass() {
        if (bassEnableButton.isSelected) {
            bassEnableButton.isSelected = false
            BackingTrack.setEnabled(false)
            invalidate()
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Acommodation disabled</b> The baseline is disabled, but you can still hear the drums.") as View,
                        20, 6000, SlidePanel.POSITION_TOP)
            }
        } else {
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Acommodation enabled:</b><br> As soon as you press <b>START</b>, the drums will be accomodated by a baseline. Use the ◀ ▶ arrows to change the baseline!") as View,
                        20, 10000, SlidePanel.POSITION_TOP)
            }
            bassEnableButton.isSelected = true
            BackingTrack.setEnabled(true)
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.BASS)
            invalidate()
        }
    }

    /**
     * Same three outcomes as toggleEcho, with Keyboard.isSoundEnabled as the on/off state and DUAL
     * as the display. playKey reads the flag to add the dual instrument.
     */
    private fun toggleDual() {
        if (dualButton.isSelected) {
            if (keyboardDisplay.mode != KeyboardDisplay.DisplayMode.DUAL) {
                AppUtils.log("Back to Dual")
                if (Companion.showHints) {
                    if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                    editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                            "Use the arrows ◀ ▶ to select the 2nd instrument. Press the button again to disable dual mode!") as View,
                            20, 7000, SlidePanel.POSITION_TOP)
                }
                keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.DUAL)
                return
            }
            dualButton.isSelected = false
            // Keyboard.isSoundEnabled mirrors the dual button's state.
            Keyboard.isSoundEnabled = false
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "Dual mode disabled.") as View,
                        20, 3000, SlidePanel.POSITION_TOP)
            }
        } else {
            dualButton.isSelected = true
            Keyboard.isSoundEnabled = true
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.DUAL)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Dual Mode:</b> Play two instruments at one time!  Use the arrows ◀ ▶ to select the 2nd instrument!") as View,
                        20, 7000, SlidePanel.POSITION_TOP)
            }
        }
    }

    /**
     * Keyboard.hasFocus is the split flag. Enabling sets it and shows the SPLIT1 display, where
     * the next key touch in onTouchEvent sets the split point Keyboard.chordType, moves to SPLIT2
     * and selects the button. With split on, a tap while a split display shows turns split off;
     * otherwise the tap brings up SPLIT2 to choose the left instrument.
     */
    private fun toggleSplit() {
        if (Keyboard.hasFocus) { // split mode is on
            if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.SPLIT1 || keyboardDisplay.mode == KeyboardDisplay.DisplayMode.SPLIT2) {
                splitButton.isSelected = false
                Keyboard.hasFocus = false
                if (Companion.showHints) {
                    if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                    editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                            "Split mode disabled.") as View,
                            20, 3000, SlidePanel.POSITION_TOP)
                }
                if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.SPLIT2 || keyboardDisplay.mode == KeyboardDisplay.DisplayMode.SPLIT1) keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
                return
            }
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.SPLIT2)
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "Select the instrument for the left side with the arrows ◀ ▶ on the display. Tap the button again to disable split mode.") as View,
                        20, 15000, SlidePanel.POSITION_TOP)
            }
        } else { // enable
            Keyboard.hasFocus = true
            if (Companion.showHints) {
                if (editHint != null) editHint!!.dismiss(activityContext as Activity)
                editHint = SlidePanel(activityContext as Activity, Keyboard.createTextView(activityContext,
                        "<b>Split keyboard:</b><br> Press a keyboard key to select where the keyboard shall be split. After this, you can select the instrument for the left side with the arrows ◀ ▶ on the display!") as View,
                        20, 20000, SlidePanel.POSITION_TOP)
            }
            // If the display already shows SPLIT1, it goes back to INSTRUMENT instead.
            keyboardDisplay.setMode(if (keyboardDisplay.mode != KeyboardDisplay.DisplayMode.SPLIT1) KeyboardDisplay.DisplayMode.SPLIT1 else KeyboardDisplay.DisplayMode.INSTRUMENT)
        }
    }

    /**
     * Shows a confirmation popup; the reset runnable only runs when OK is chosen. Effect levels
     * are reset to -1, meaning off, so the first toggle of each effect flips it to 1.
     */
    private fun showResetDialog() {
        val handler: Runnable = Runnable {
            Keyboard.scrollSpeed = -5
            Keyboard.keyCount = 22
            Keyboard.sessionKey = 0
            Keyboard.isSoundEnabled = false
            Keyboard.hasFocus = false
            Keyboard.fadeIn = -1
            Keyboard.echoLevel = -1
            Keyboard.rotoLevel = -1
            Keyboard.vibraLevel = -1
            Keyboard.sampleRate = 50
            Keyboard.sustainLevel = 50
            Keyboard.orientation = 50
            Keyboard.keyHeight = 50
            Keyboard.selectedInstrumentIndex = 1
            Keyboard.dualInstrumentIndex = 2
            Keyboard.splitInstrumentIndex = 2
            Keyboard.mshiftMode = 1
            Keyboard.backingStyleDrum = 1
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            recorder[0].stopAll()
            recorder[0].stopRecording(true)

            recorder[1].stopAll()
            recorder[1].stopRecording(true)
            Keyboard.chordType = -1
            Keyboard.keyAlpha = 0.8f
            Keyboard.keyAlphaPressed = 0.8f
            Keyboard.keyScale = 0.8f
            Keyboard.keyScalePressed = 0.8f
            Keyboard.bpm = 160
            Keyboard.isSoundsLoaded = false
            Keyboard.sustainEnabled = false
            // Layout runs before `enabled` is set and the resize is forced, so both use the
            // reset key count.
            layoutKeys()
            enabled = true
            onSizeChanged(
                Keyboard.screenWidth,
                Keyboard.screenHeight,
                Keyboard.screenWidth,
                Keyboard.screenHeight
            )
            invalidate()
            isSync = false
        }

        val cancelText = Keyboard.getStringResource(R.string.Cancel)
        val popup: Popup = Popup(
            activityContext, closeList,
            Keyboard.getStringResource(R.string.Reset),
            Keyboard.getStringResource(R.string.OK),
            handler, cancelText, null
        )
        popup.addImage(activityContext, R.drawable.info, 60, 60)
    }

    /**
     * Turns edit mode on or off. Turning it on stops recorder[1] and deselects play, so play and
     * edit are never both selected. The EDIT display then lets the arrows choose a recording.
     */
    private fun toggleEditMode() {
        if (editButton.isSelected) {
            editButton.setSelected(false)
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.INSTRUMENT)
            invalidate()
        } else {
            recorder[1].stopAll()
            playButton.setSelected(false)
            editButton.setSelected(true)
            keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.EDIT)

            if (showHints) {
                if (editHint != null) {
                    editHint!!.dismiss(activityContext as Activity)
                }

                editHint = SlidePanel(
                    activityContext as Activity,
                    Keyboard.createTextView(
                        activityContext,
                        "<b>Edit recording:</b><br> Use this button to make remixes, export, or delete your recordings! Choose a recording with the ▲ ▼ arrows and then tap on the display to start editing!"
                    ),
                    20,
                    20000,
                    SlidePanel.POSITION_TOP
                )
            }
        }
    }


    // Slot n holds the hardware key code bound to key position n
    fun indexOfKeyCode(keyCode: Int): Int {
        // The table is rewritten on every call. Slots 1..20 interleave the number row with the Q
        // row as 1, Q, 2, W, …, and slots 21..38 interleave the A row with the Z row as A, Z, S,
        // X, ….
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
        // Mode 1 walks the keys and the slots together. A black key, or a white key followed by a
        // black key, takes the next slot; a white key followed by another white key skips one.
        // With scrollSpeed 0: key 0 gets '1', key 1 'Q', key 2 '2', key 3 'W', key 4 '3', key 5
        // 'E', and key 6 'R' because the '4' slot is skipped. Letter keys thus play white keys,
        // and the number key above plays the black key between them.
        if (Keyboard.mshiftMode == 1) {
            var n = 1
            if (keyTypes[0] == 1) n++
            var idx = 0
            val last = keyCount
            if (last >= 0) {
                while (n <= keyCount) {
                    if (keyCode == keyCodes[n]) return idx
                    if (keyTypes[idx] == 2 || (keyTypes[idx] == 1 && keyTypes[idx + 1] == 2)) n++ else n += 2
                    if (idx == last) return -1
                    idx++
                }
                return -1
            }
        } else if (Keyboard.mshiftMode > 1) {
            // Modes 2 and 3 use only the even slots. Q plays key 1, W key 2, and so on to P for
            // key 10; the Z row then continues from Z (key 11) to the period (key 19).
            var j = 2
            while (j <= keyCount) {
                if (keyCode == keyCodes[j]) return j / 2
                j += 2
            }
        }
        return -1
    }

    /**
     * Cycles the layout mode 1 → 2 → 3 → 1 and converts the key count. Entering mode 2 multiplies
     * it by 4/7, entering mode 1 multiplies it by 1.75, and mode 3 keeps it; results are
     * truncated. For example, 22 keys become 12 in mode 2, stay 12 in mode 3 and become 21 back in
     * mode 1. layoutKeys then caps the count at 101.
     */
    fun advanceKeyboardType() {
        Keyboard.mshiftMode++
        if (Keyboard.mshiftMode > 3) Keyboard.mshiftMode = 1
        if (Keyboard.mshiftMode == 1) Keyboard.keyCount = (Keyboard.keyCount * 1.75).toInt()
        if (Keyboard.mshiftMode == 2) {
            AppUtils.log("Init K: Changing Keyboard Type to 1. Keycount was 1 ${Keyboard.keyCount}")
            Keyboard.keyCount = (Keyboard.keyCount * (4.0 / 7.0)).toInt()
            AppUtils.log("Init K: Changing Keyboard Type to 1. Keycount was 2 ${Keyboard.keyCount}")
        }
        keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.KEYBOARDTYPE)
        layoutKeys()
        onSizeChanged(Keyboard.screenWidth, Keyboard.screenHeight, Keyboard.screenWidth, Keyboard.screenHeight)
        invalidate()
        Keyboard.saveSettings("")
    }

    /**
     * Applies a knob drag; change is the knob id stored in pointerKey. Knob 1 is keyAlpha, the
     * base note volume. Knob 2 is keyScalePressed, the split-side volume. Knobs 3 and 4 are
     * keyAlphaPressed and keyScale, the values passed to BackingTrack.setVolume. The new value is
     * the start value plus (dx + dy) / 240, clamped to 0..1, so dragging right or down turns a
     * knob up: from 0.5, moving 60 px right and 60 px down gives 1.0.
     */
    fun adjustSetting(
        change: Int,
        change1Delta: Int,
        change2Delta: Int
    ) {
        if (change == 1) {
            Keyboard.keyAlpha =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            // Held keys are replayed with retrigger on and velocity 0, so they pick up the new
            // value. The range runs to `Keyboard.keyCount + 1` inclusive.
            val k = Keyboard.keyCount + 1
            for (i in 0..k) {
                if (keyStuck[i] > 0)
                    playKey(true, i, keyTypes[i] == 2, keyY[i], 0f)
            }

            invalidate()
        }
        if (change == 2) {
            Keyboard.keyScalePressed =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            val k = Keyboard.keyCount + 1
            for (i in 0..k) {
                if (keyStuck[i] > 0)
                    playKey(true, i, keyTypes[i] == 2, keyY[i], 0f)
            }
            invalidate()
        }
        if (change == 3) {
            Keyboard.keyAlphaPressed =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            // Knobs 3 and 4 take effect at once through BackingTrack.setVolume; no held keys are
            // replayed.
            BackingTrack.setVolume(Keyboard.keyScale, Keyboard.keyAlphaPressed)
            invalidate()
        }
        if (change == 4) {
            Keyboard.keyScale =
                min(max(eventOldValue + (change1Delta - eventX) / 240f + (change2Delta - eventY) / 240f, 0f), 1f)
            BackingTrack.setVolume(Keyboard.keyScale, Keyboard.keyAlphaPressed)
            invalidate()
        }
    }

    /**
     * Handles moves and all other actions that are not down or up, for up to 100 pointers. A
     * pointer that started on a knob only drags that knob. For other pointers, the key under the
     * previous point is compared with the key under the new point. On a change the old key is
     * released and the new one played, so sliding across keys plays each one; with no change, only
     * the volume follows the height.
     */
    fun handlePointerEvents(e: MotionEvent, pointerCount: Int, velocity: Float) {
        val loopCount = min(pointerCount, 100)
        var p = 0
        while (p < loopCount) {
            val change1 = e.getX(p).toInt()
            val change2 = e.getY(p).toInt()
            if (pointerKey[e.getPointerId(p)] > 0) {
                adjustSetting(pointerKey[e.getPointerId(p)], change1, change2)
            } else {
                val oldkey: Pair<Int, Boolean> =
                    hitTest(lastX[e.getPointerId(p)], lastY[e.getPointerId(p)])
                val newkey: Pair<Int, Boolean> = hitTest(change1, change2)
                // Only a move from one key to another starts a note. When the previous point was
                // on no key, the move is handled as a volume-only update of whatever lies under
                // the new point. A key entered from outside the row is therefore not started, and
                // playKey's range guard drops -1.
                if (oldkey.first != newkey.first && oldkey.first > -1) {
                    releaseKey2(oldkey.first)
                    if (Keyboard.autoCapitalize) {
                        keyPressed[oldkey.first] = 0
                        recentChange = 10
                        invalidate()
                    }
                    if (newkey.first > -1) {
                        AppUtils.log(
                            "Playing Key $newkey" + "in Pounter Move from " + oldkey + " to " + newkey
                        )
                        playKey(
                            false, newkey.first, newkey.second, change2,
                            velocity
                        )
                        if (Keyboard.autoCapitalize) {
                            keyPressed[newkey.first] = 1
                            keyStuck[newkey.first] = 5
                        }
                    }
                } else {
                    playKey(
                        true, newkey.first, newkey.second, change2,
                        velocity
                    )
                }
            }
            // Stored after both hit tests, so the next move compares against this position.
            lastX[e.getPointerId(p)] = e.getX(p).toInt()
            lastY[e.getPointerId(p)] = e.getY(p).toInt()
            applyPitchBend(change1, change2, e, p)
            p++
        }
    }

    /**
     * All three items export recorder[0] under shortfilename. They differ only in the last step:
     * share the file, set it as ringtone, or keep it in the music folder.
     */
    fun showShareMenu(v: View, shortfilename: String) {
        val menu: PopupMenu = PopupMenu((activityContext as Activity), v, null)

        menu.center()
        menu.addItem(
            R.drawable.share, 5,
            Keyboard.createScaledTextView(activityContext, "Share", 5.0) as View
        ) {
            shareRecording(activityContext, recorder[0], closeList, shortfilename)
        }
        menu.addItem(
            R.drawable.ringtone, 5,
            Keyboard.createScaledTextView(activityContext, "Set as Ringtone", 5.0) as View
        ) {
            makeRingtone(
                activityContext, recorder[0],
                closeList, shortfilename
            )
        }
        menu.addItem(
            R.drawable.downloadgreen, 5,
            Keyboard.createScaledTextView(activityContext, "Download", 5.0) as View
        ) {
            exportToMusic(activityContext, recorder[0], closeList, shortfilename)
        }
    }

    /**
     * Must run before the view is drawn or touched. The order matters: the recorders come first
     * because BackingTrack and the KeyboardDisplay are wired to recorder[0]. The key state arrays
     * and the layout follow, and then the name tables that onDraw reads.
     */
    fun initialize(chart_: ChartsPanel, context: Context, closeList_: ArrayList<Runnable>, songProgress_: ProgressBar, main: View, onSoundRestart_: Runnable) {
        // Initialize the closeList
        closeList = closeList_
        // Store the context
        this.activityContext = context
        this.songProgress = songProgress_
        // Store the chart
        this.chart = chart_
        //And the function called on resume
        onSoundRestart = onSoundRestart_
        //This is just to measure the effect I make
        val preRecorderMemory = Runtime.getRuntime().totalMemory()
        // Create new recorders if none exist
        if (!this::recorder.isInitialized) {
            // Created only when absent, so calling initialize again keeps the recorders and their
            // content.
            recorder = Array(10) { i -> Recorder(context, Keyboard.soundThread, i * 100 + 100) }
        }
        // Assign Main View
        parentView = main
        // Initialize a player in the backing track with the soundThread and one of our recorders
        BackingTrack.setPlayers(Keyboard.soundThread, recorder[0])
        // Set the Drum style
        BackingTrack.setDrumStyle(BackingTrack.drumStyles[Keyboard.backingStyleDrum])
        // Set the bass style
        BackingTrack.setBassStyle(BackingTrack.bassStyles[Keyboard.transposeSteps])
        // Reset the bass keys
        BackingTrack.setBassKeys(intArrayOf())
        // Adapt the volume
        BackingTrack.setVolume(Keyboard.keyScale, Keyboard.keyAlphaPressed)
        // Construct the display
        keyboardDisplay = KeyboardDisplay(this, recorder[0])
        // The display's close action ends recording through onRecordingStopped.
        keyboardDisplay.setCloseAction(Runnable { onRecordingStopped() })
        // The samples are in the global store
        samples = Instruments.instruments
        // Set all key pressed flags to 0
        keyPressed = IntArray(keyCount + 10)
        for (i in 1..keyCount) keyPressed[i] = 0
        // Set all key stuck flags to 0
        keyStuck = IntArray(keyCount + 10)
        for (i in 1..keyCount) keyStuck[i] = 0
        // Set all key last positions to 0
        for (i in 1..100) {
            lastX[i] = 0
            lastY[i] = 0
        }
        // Layout the keys
        layoutKeys()
        // Make a note of the impact on the memory
        AppUtils.log("Used " + (Runtime.getRuntime().totalMemory() - preRecorderMemory) + " Bytes for Keyboard init.")
        // Find the raw key names
        keyNames = Array(300) { "" }
        // Entry 36 is "C3". onDraw looks labels up at keyPitch + 35, so with the reset scrollSpeed
        // of -5, key 1 (pitch 6) reads entry 41, "F3".
        for (j in 0..23) {
            keyNames[j * 12 + 0] = "C" + j
            keyNames[j * 12 + 1] = ""
            keyNames[j * 12 + 2] = "D" + j
            keyNames[j * 12 + 3] = "E" + j
            keyNames[j * 12 + 4] = "E" + j
            keyNames[j * 12 + 5] = "F" + j
            keyNames[j * 12 + 6] = ""
            keyNames[j * 12 + 7] = "G" + j
            keyNames[j * 12 + 8] = ""
            keyNames[j * 12 + 9] = "A" + j
            keyNames[j * 12 + 10] = "B" + j
            keyNames[j * 12 + 11] = "B" + j
        }
        // Find the solfege key names (DO RE MI)
        keyNames2 = Array(300) { "" }
        for (j in 0..23) {
            keyNames2[j * 12 + 0] = "Do"
            keyNames2[j * 12 + 1] = ""
            keyNames2[j * 12 + 2] = "R\u00e9"
            keyNames2[j * 12 + 3] = "Mi"
            keyNames2[j * 12 + 4] = "Mi"
            keyNames2[j * 12 + 5] = "Fa"
            keyNames2[j * 12 + 6] = ""
            keyNames2[j * 12 + 7] = "Sol"
            keyNames2[j * 12 + 8] = ""
            keyNames2[j * 12 + 9] = "La"
            keyNames2[j * 12 + 10] = "Si"
            keyNames2[j * 12 + 11] = "Si"
        }
        // Find the sargam key names (SA RE GA)
        keyNames3 = Array(300) { "" }
        for (j in 0..23) {
            keyNames3[j * 12 + 0] = "Sa"
            keyNames3[j * 12 + 1] = ""
            keyNames3[j * 12 + 2] = "Re"
            keyNames3[j * 12 + 3] = "Ga"
            keyNames3[j * 12 + 4] = "Ga"
            keyNames3[j * 12 + 5] = "Ma"
            keyNames3[j * 12 + 6] = ""
            keyNames3[j * 12 + 7] = "Pa"
            keyNames3[j * 12 + 8] = ""
            keyNames3[j * 12 + 9] = "Dha"
            keyNames3[j * 12 + 10] = "Ni"
            keyNames3[j * 12 + 11] = "Ni"
        }


        //Make the recordings folder
        val path = Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings"
        // Recordings live in MusicKeyboard/Recordings on external storage; the save, edit and
        // delete paths in this class use the same folder.
        val folder = File(path)
        if (!folder!!.exists()) {
            folder!!.mkdirs()
        }
        // Move old recordings into the recordings folder
        try {
            // Moves recording1.sav … recording9.sav from the app's internal files into that folder
            // as R1.sav … R9.sav. This is the same R<n> pattern onRecordingStopped uses for
            // default names. Any exception is only logged.
            var i: Int = 1
            while (i <= 9) {
                var f: File = File(context!!.getFilesDir(), "recording" + i + ".sav")
                if (f!!.exists()) {
                    AppUtils.log("Recording exists!")
                    f!!.renameTo(File(folder, "R" + i + ".sav"))
                }

                i++
            }
        } catch (e: Exception) {
            AppUtils.log("Exception: " + e.message)
        }

        //Explain this if hints are on (yes, the TEACHER CAN BE DISABLED!)
        if (showHints && Keyboard.volumeLevel <= 0) {
            // Shown when hints are on and Keyboard.volumeLevel is 0 or less. The same field, at
            // exactly 0, enables the on-screen controls in onTouchEvent.
            val p: Popup = Popup(context, closeList_, "<b>Ready to record some songs?</b> I will help you around. If you got enough, press the blue help button to disable me!", "Thanks!")
            p.addImage(context, org.obvibex.keyboardpro.R.drawable.teacher, Keyboard.percentOfHeight(17.0), Keyboard.percentOfHeight(17.0))

        }
        // Start click refresh thread
        val thread: Thread = Thread(Runnable { refresh(this) })
        // The sounds one to four are loaded off the UI thread.
        thread.start()
    }

    // Plays the events queued by a recorder on the keys, then releases all keys
    fun playRecorder(recorder: Recorder) {
        // Runs on its own thread and only moves key images; it queues no sound jobs. It polls the
        // recorder's played queue with a 100 ms timeout while the playing flag is set. Clearing
        // that flag therefore ends the loop within about 100 ms, after which every key is
        // released.
        Thread(Runnable {
            while (recorder.playing.get()) {
                try {
                    val timeStamp = recorder.playedQueue.poll(100, TimeUnit.MILLISECONDS)
                    if (timeStamp != null) {
                        // Only channels whose value modulo 1000 is below 59 are treated as keys.
                        // The stored pitch plus the current scrollSpeed gives the key index. This
                        // inverts both the key − scrollSpeed stored by releaseKey2 and the mode 1
                        // keyPitch stored by playKey.
                        if (timeStamp.action === SoundThread.JobType.PLAY && AppUtils.mod(timeStamp.channel, 1000) < 59) pressKey(timeStamp.pitchBend.toInt() + Keyboard.scrollSpeed)
                        if ((timeStamp.action === SoundThread.JobType.STOP || timeStamp.action === SoundThread.JobType.RELEASE) && AppUtils.mod(timeStamp.channel, 1000) < 59) {
                            // For recordings of version 7 or lower, any stop releases every key.
                            // Newer ones release only the key named in the event.
                            if (recorder.version <= 7) {
                                AppUtils.log("OLD with version" + recorder.version)
                                for (i in 0..Keyboard.keyCount) {
                                    releaseKey(i)
                                }
                            }
                            if (recorder.version > 7) {
                                AppUtils.log("RELEASING " + timeStamp.pitchBend)
                                releaseKey(timeStamp.pitchBend.toInt() + Keyboard.scrollSpeed)
                            }

                        }
                    }
                } catch (e: Exception) {
                }
                // A redraw is posted after every poll, so the key animation keeps running while
                // the recorder plays, even without new events.
                postInvalidate()
            }

            //Release all
            for (j in 0..Keyboard.keyCount) releaseKey(j)
            AppUtils.log("Releasing all keys")
            postInvalidate()


        }).start()
    }

    //Pressed for key events
    fun keyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Only the first event of a held key counts
        AppUtils.log("Keycode DOWN was " + keyCode)
        // Repeats are ignored, so holding a hardware key plays it once. The note is played at
        // Keyboard.screenHeight, the key's bottom edge, which gives full volume when soft keys are
        // on. An unknown key code maps to -1, which playKey and pressKey both ignore. The event is
        // always reported as handled.
        if (event.getRepeatCount() == 0) {
            // Get the key
            val keyNo: Int = indexOfKeyCode(keyCode)
            // Trigger a key press event
            playKey(false, keyNo, false, Keyboard.screenHeight, 0f)
            // Press the key (graphics)
            pressKey(keyNo)
            // Invalidate (trigger an onDraw event)
            invalidate()
        }
        return true
    }

    /**
     * Fills keyTypes, keyPitch and keyX for the type Keyboard.mshiftMode. It reads the view width, so
     * run it again after the width changes. With width 0 every key gets width 0.
     */
    fun layoutKeys() {
        // Foolproof the key limits
        if (Keyboard.keyCount > keyCount) Keyboard.keyCount = keyCount
        // The offset of the scale start within the octave
        val offset: Int = AppUtils.mod(Keyboard.scrollSpeed, 12)
        var white: Boolean
        whiteKeyCount = 0
        val calculatedWidth: Float
        // Main keyboard
        if (Keyboard.mshiftMode == 1) {
            // Mode 1 is a piano layout. With offset = scrollSpeed mod 12, keys whose i mod 12
            // equals (offset + 2, 4, 7, 9 or 11) mod 12 are black (type 2) and the rest are white
            // (type 1); keyPitch is i − scrollSpeed. With the reset scrollSpeed −5, offset is 7,
            // black keys fall on 2, 4, 6, 9 and 11 of each dozen, and 22 keys include 13 white
            // ones.
            for (i in 1..keyCount) {
                white = i % 12 != (offset + 2) % 12 && i % 12 != (offset + 4) % 12 && i % 12 != (offset + 7) % 12 && i % 12 != (offset + 9) % 12 && i % 12 != (offset + 11) % 12
                // Here we mark the type
                if (white) keyTypes[i] = 1 else keyTypes[i] = 2
                // Count the white keys on screen
                if (white && i <= Keyboard.keyCount) {
                    // Here we increment the whitekeycount
                    whiteKeyCount++
                }
                // The pitch is the difference to the scroll speed
                keyPitch[i] = (i - Keyboard.scrollSpeed).toFloat()
            }

            // Take care of the startoffset
            keyTypes[0] = 2
            // Index 0 is laid out as a black key with a pitch one step below key 1, so a black key
            // can appear at the left edge.
            keyPitch[0] = (0 - Keyboard.scrollSpeed).toFloat()
        } else if (Keyboard.mshiftMode == 2) {
            // Take care of the startoffset
            keyTypes[0] = 0
            // Mode 2 lays out five keys per 12 pitch steps, at offsets 1, 3, 6, 8 and 10 of each
            // block. The first key of each group is type 4 and the others type 3. start shifts the
            // groups with scrollSpeed, scaled by 5/12 and truncated toward zero: scrollSpeed −5
            // gives start −1, so key 1 is step 2 and gets pitch 6.
            val start: Int = (Keyboard.scrollSpeed.toDouble() * 5.0 / 12.0).toInt() + 1
            for (i in 1..keyCount) {
                val step = i - start
                var index: Int = Math.floor((step / 5.0f).toDouble()).toInt() * 12
                if (AppUtils.mod(step, 5) == 0) {
                    index += 1
                    keyPitch[i] = index.toFloat()
                    keyTypes[i] = 4
                } else if (AppUtils.mod(step, 5) == 1) {
                    index += 3
                    keyPitch[i] = index.toFloat()
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 5) == 2) {
                    index += 6
                    keyPitch[i] = index.toFloat()
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 5) == 3) {
                    index += 8
                    keyPitch[i] = index.toFloat()
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 5) == 4) {
                    index += 10
                    keyPitch[i] = index.toFloat()
                    keyTypes[i] = 3
                }
                whiteKeyCount++
            }
            whiteKeyCount--
            AppUtils.log("Init Keyboard: Whitkeycount to " + whiteKeyCount + "+with Keyboard.keyCount " + Keyboard.keyCount)
            // Every key is drawn with the same width
            whiteKeyCount = Keyboard.keyCount
        } else {
            // Take care of the startoffset
            keyTypes[0] = 0
            // Mode 3 lays out seven keys per 12 pitch steps, at offsets 3, 4.5, 6, 8, 10, 11 and
            // 13. The first key of each group is type 4 and the others type 3. The groups shift by
            // one key per scrollSpeed step.
            val start: Int = Keyboard.scrollSpeed
            for (i in 1..keyCount) {
                val step = i - start
                var index: Int = Math.floor((step / 7.0f).toDouble()).toInt() * 12
                if (AppUtils.mod(step, 7) == 0) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 0f
                    keyTypes[i] = 4
                } else if (AppUtils.mod(step, 7) == 1) {
                    keyPitch[i] = index.toFloat() + 3f + 1.5f
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 7) == 2) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 3f
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 7) == 3) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 5f
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 7) == 4) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 7f
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 7) == 5) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 8f
                    keyTypes[i] = 3
                } else if (AppUtils.mod(step, 7) == 6) {
                    index += 3
                    keyPitch[i] = index.toFloat() + 10f
                    keyTypes[i] = 3
                }
                whiteKeyCount++
            }
            whiteKeyCount--
            // Every key is drawn with the same width
            whiteKeyCount = Keyboard.keyCount
        }
        AppUtils.log("Init Keys: whitekeycount is now " + whiteKeyCount)
        // Calculate the left margin of the very first key
        val leftMargin = if (Keyboard.isSoundsLoaded) width / 11 else 0
        // With the wheel shown, keys start at width / 11 and share the remaining width; otherwise
        // they use the full width. The width per key comes from integer division: 1100 px with the
        // wheel and 20 keys in mode 2 gives a margin of 100 and 1000 / 20 = 50 px per key.
        val leftMarginOffset = if (Keyboard.isSoundsLoaded) width - width / 11 else width
        // Keys are usually just drawn based on the screen width
        calculatedWidth = (leftMarginOffset / whiteKeyCount).toFloat()
        var keyOffset = leftMargin.toFloat()
        AppUtils.log("White key count is " + whiteKeyCount + " step is " + calculatedWidth)
        if (Keyboard.mshiftMode == 1) {

            // Shift the first key depending on the offset
            keyOffset = if ((offset + 0) % 12 == 0 || (offset + 5) % 12 == 0) keyOffset - 1 * calculatedWidth else keyOffset
            // D
            if ((offset + 1) % 12 == 0 || (offset + 6) % 12 == 0) keyOffset -= (0.67f * calculatedWidth)
            // E
            if ((offset + 2) % 12 == 0 || (offset + 7) % 12 == 0) keyOffset -= (0.33f * calculatedWidth)
            // G
            if ((offset + 8) % 12 == 0) keyOffset -= (0.75f * calculatedWidth)
            // A
            if ((offset + 9) % 12 == 0) keyOffset -= (0.25f * calculatedWidth)
            // B
            if ((offset + 3) % 12 == 0 || (offset + 10) % 12 == 0) keyOffset -= (0.83f * calculatedWidth)
            // C
            if ((offset + 4) % 12 == 0 || (offset + 11) % 12 == 0) keyOffset -= (0.17f * calculatedWidth)
            // Each key's left edge is stored before the step to the next key. A white key followed
            // by a black one steps 0.67, 0.75 or 0.83 of a white width, and the black key steps
            // the rest up to 1. A white key followed by another white key steps a full width. The
            // twelve steps of an octave add up to exactly 7 widths, one per white key.
            for (i in 0..Keyboard.keyCount + 2) {
                // The key at the respective X
                keyX[i] = keyOffset
                // D
                if (i % 12 == (offset + 1) % 12 || i % 12 == (offset + 6) % 12) keyOffset += (calculatedWidth.toDouble() * 0.67).toFloat()
                // E
                if (i % 12 == (offset + 2) % 12 || i % 12 == (offset + 7) % 12) keyOffset += (calculatedWidth.toDouble() * 0.33).toFloat()
                // G
                if (i % 12 == (offset + 8) % 12) keyOffset += (calculatedWidth.toDouble() * 0.75).toFloat()
                // A
                if (i % 12 == (offset + 9) % 12) keyOffset += (calculatedWidth.toDouble() * 0.25).toFloat()
                // B
                if (i % 12 == (offset + 3) % 12 || i % 12 == (offset + 10) % 12) keyOffset += (calculatedWidth.toDouble() * 0.83).toFloat()
                // C
                if (i % 12 == (offset + 4) % 12 || i % 12 == (offset + 11) % 12) keyOffset += (calculatedWidth.toDouble() * 0.17).toFloat()
                // White
                if (i % 12 == (offset + 5) % 12 || i % 12 == (0 + offset) % 12) keyOffset += calculatedWidth
            }
        } else if (Keyboard.mshiftMode == 2) {
            for (i in 1..Keyboard.keyCount + 2) {
                keyX[i] = keyOffset
                keyOffset += calculatedWidth
            }
        } else {
            //Scaletype here
            for (i in 1..Keyboard.keyCount + 2) {
                keyX[i] = keyOffset
                keyOffset += calculatedWidth
            }
        }
    }

    /**
     * Ends a recording or remix take and offers to save it. The order matters: backing and the
     * remix source recorder[1] are stopped and recorder[0] stops recording before recorder[1] is
     * merged in, so the merge sees the finished take. An empty result shows a hint and saves
     * nothing. Otherwise recorder[0] plays back, the keys are animated, and a save popup opens.
     */
    fun onRecordingStopped() {
        // This throws if recordingButton was never set.
        recordingButton!!.isSelected = false
        // With the start button selected, toggleBackingTrack stops the backing here; with the
        // display in AFTERRECORDING mode, it closes the display instead.
        if (startButton.isSelected) {
            toggleBackingTrack()
        }
        if (recorder[1].playing.get()) {
            recorder[1].playing.set(false)
        }
        // stopRecording gets false during a remix and true otherwise.
        if (downX > 0) {
            recorder[0].stopRecording(false)
        } else {
            recorder[0].stopRecording(true)
        }
        // mergeFrom combines the backing copy with the new take, looped when isAnimating is set.
        if (downX > 0) recorder[0].mergeFrom(recorder[1], isAnimating)
        countdownCanceled = true
        if (recorder[0].events.size > 0) {
            if (showHints) {
                if (editHint != null) editHint!!.dismiss(this.activityContext as Activity)

                // downX 0 and 1 both show the save hint; 2 shows the remix hint.
                if (downX < 2) editHint = SlidePanel(this.activityContext as Activity, Keyboard.createTextView(
                    this.activityContext, "<b>Well done!</b> Press <b>" + Keyboard.getStringResource(
                        R.string.Save
                    ) + "</b> to save your recording! If you feel fancy, press the <b>Remix</b> button to create a remix!"
                ),
                    20, 20000, SlidePanel.POSITION_TOP
                )

                if (downX == 2) editHint = SlidePanel(this.activityContext as Activity, Keyboard.createTextView(
                    this.activityContext, "<b>Your remix is finished!</b> If you like it, press <b>" + Keyboard.getStringResource(
                        R.string.Save
                    ) + "</b> to save the remix. If you don't like it, press <b>" + Keyboard.getStringResource(
                        R.string.Undo
                    ) + "</b> to dismiss it."
                ),
                    20, 20000, SlidePanel.POSITION_TOP
                )
            }

            // The finished take starts playing straight away, so it can be heard while the popup
            // is open.
            recorder[0].startPlayback(null, null, true, this)


            playRecorder(recorder[0])

            // get recording name and save
            keyboardDisplay.filenames =
                Keyboard.listRecordings(
                    this.activityContext
                )
            // find the first free default name R1, R2, ...
            var saved = false
            // Finds the first unused default name: with recordings R1 and R2 present, number ends
            // at 3 and the name is R3. The comparison is exact, so a name such as "r1" does not
            // block R1.
            var number = 0
            while (!saved) {
                number++
                saved = true
                for (i in 0 until keyboardDisplay.filenames.size) if (keyboardDisplay.filenames[i] == "R$number") saved =
                    false
            }
            val defaultName = "R$number"
            val nameInput = EditText(this.activityContext)
            nameInput.setSingleLine()

            // Save action. The typed name is trimmed. If it is not the default but ends with it,
            // every occurrence of the default is removed, so "My R3" with default R3 saves as
            // "My". An empty result throws, is caught and logged, and writes no file. Either way,
            // recorder[0] then stops and name is cleared.
            val renameRunnable = Runnable {
                try {
                    downX = 0
                    var st = nameInput.text.toString()
                    st = st.trim { it <= ' ' }
                    if (st != defaultName.trim { it <= ' ' }) if (st.endsWith(defaultName)) {
                        st = st.replace(defaultName.toRegex(), "")
                        st = st.trim { it <= ' ' }
                    }

                    // An empty name writes no file.
                    require(st != "") { "empty name" }
                    recorder[0].saveToFile("MusicKeyboard/Recordings/$st.sav")
                    keyboardDisplay.filenames = Keyboard.listRecordings(
                        this@KeyboardWidget.activityContext
                    )

                    this@KeyboardWidget.invalidate()
                    // Tells the studio to reload its song list.
                    remixPending = true
                    AppUtils.log("Remix saved; studio needs reload!")
                } catch (e: Exception) {
                    AppUtils.log("Rename File Exception: " + e.message)
                }

                recorder[0].stopAll()
                name = ""
            }

            var popup: Popup
            // A plain recording offers Cancel, Mix, LoopMix and Save; a remix offers Cancel, Undo
            // and Save. Mix and LoopMix pass the typed name to startRemix as the name for the
            // result.
            if (downX == 0) {
                popup =
                    Popup(
                        this.activityContext,
                        closeList,
                        "<b>" + Keyboard.getStringResource(R.string.SaveRecordingAS) + "</b>",
                        Keyboard.getStringResource(R.string.Cancel),
                        Runnable {
                            name = ""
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
                        this.activityContext,
                        closeList,
                        "<b>" + Keyboard.getStringResource(R.string.SaveRecordingAS) + "</b>",
                        Keyboard.getStringResource(R.string.Cancel),
                        Runnable {
                            name = ""
                            recorder[0].stopAll()
                            downX = 0
                        },
                        Keyboard.getStringResource(R.string.Undo),
                        Runnable {
                            // Undo puts the pre-remix copy from recorder[1] back into recorder[0].
                            // It then runs onRecordingStopped again with downX 0, which plays that
                            // recording and opens the plain save popup for it.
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
            // The name is limited to 30 characters and also passed through the file name filter.
            val r = AppUtils.FileHelper.fileNameFilter()
            AppUtils.log("Temporary new name is $lastMessage")
            // A remix keeps the name it was started with; otherwise the free default name is
            // offered.
            nameInput.setText(if (lastMessage != "") lastMessage else defaultName)
            nameInput.setFilters(arrayOf<InputFilter?>(InputFilter.LengthFilter(30), r))
            list.addView(nameInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,1f))

            // speed changing
            val listHorizontal = LinearLayout(this.activityContext)
            listHorizontal.orientation = LinearLayout.HORIZONTAL
            listHorizontal.addView(
                Keyboard.createTextView(this.activityContext, Keyboard.getStringResource(R.string.EditSpeed)),
                LinearLayout.LayoutParams(
                    0,ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            val tempoText = TextView(this.activityContext)
            // The tempo field shows recorder[0].tempoDenominator as BPM. Each press writes the new
            // value to the recorder at once, before Save. Plus adds 5 while below 400 and minus
            // subtracts 5 while above 10, so 395 becomes 400 and stays there, and 15 becomes 10.
            tempoText.text = "" + recorder[0].tempoDenominator
            tempoText.setTextColor(Color.rgb(20, 20, 20))
            tempoText.textSize = 20f
            val tempoBPM = TextView(this.activityContext)
            tempoBPM.text = " BPM"
            tempoBPM.setTextColor(Color.rgb(20, 20, 20))
            tempoBPM.textSize = 20f
            val tempoPlus = Button(this.activityContext)
            tempoPlus.text = "+"
            tempoPlus.setOnClickListener {
                var speed = Integer.valueOf("" + tempoText.text)
                if (speed < 400) speed += 5
                recorder[0].tempoDenominator = speed
                tempoText.text = "" + speed
            }
            val tempoMinus = Button(this.activityContext)
            tempoMinus.text = "-"
            tempoMinus.setOnClickListener {
                var speed = Integer.valueOf("" + tempoText.text)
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
                // Shown only for recordings longer than 3000, which is three seconds in the
                // millisecond units the label formats. The bar runs from 0 to the recording length
                // and starts at the shared playbackPosition.
                val positionLayout = LinearLayout(this.activityContext)
                positionLayout.orientation = LinearLayout.HORIZONTAL
                positionLayout.addView(
                    Keyboard.createTextView(this.activityContext, "Remix from position")
                )
                val positionBar = SeekBar(this.activityContext)
                positionLayout.addView(
                    positionBar,
                    LinearLayout.LayoutParams(
                        0, -2,1f
                    )
                )
                val m = Keyboard.createTextView(this.activityContext, "")
                // 65000 gives x = 1 and y = 65 − 60 = 5, shown as "1:05 min".
                val x = playbackPosition / 60000
                val y = playbackPosition / 1000 - x * 60
                m.text = "" + x + ":" + (if (y < 10) "0" else "") + y + " min"
                m.minWidth = Keyboard.percentOfHeight(20.0)
                positionBar.setPadding(
                    Keyboard.percentOfHeight(3.0),
                    0,
                    Keyboard.percentOfHeight(3.0),
                    Keyboard.percentOfHeight(3.0)
                )
                positionBar.progress = playbackPosition
                positionBar.max = recorder[0].length.toInt()
                positionBar.setOnSeekBarChangeListener(DurationSeekListener(m))
                positionLayout.addView(m)
                popup.messageLayout.addView(positionLayout)
            }
            return
        } else {
            if (showHints) {
                if (editHint != null) editHint!!.dismiss(this.activityContext as Activity)

                editHint = SlidePanel(this.activityContext as Activity, Keyboard.createTextView(
                    this.activityContext, "<b>Uuups!</b> You stopped the recording without recording anything. How sad!"),
                    20, 20000,
                    SlidePanel.POSITION_TOP
                )
            }
        }

        invalidate()
    }

    /**
     * Releases the sound through releaseKey2 and the key image through releaseKey, and always
     * reports the event as handled.
     */
    fun handleKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        AppUtils.log("Keycode UP was $keyCode")
        val key = indexOfKeyCode(keyCode)
        releaseKey2(key)
        releaseKey(key)
        invalidate()
        return true
    }

    fun knotsToKmhWithOffset(value: Int): Int {
        // Converts a layout coordinate to pixels for controls placed on the keyboard surface: it
        // multiplies by scale and 1.852, then adds the vertical offset. With scale 0.5 and offset
        // 107, 100 gives 92.6 + 107, truncated to 199.
        return (value.toDouble() * scale * 1.852 + offset).toInt()
    }

    // convert knots to km/h, scaled
    fun knotsToKmh(value: Int): Int {
        // Same conversion without the offset, used for sizes and for controls at the top of the
        // view. With scale 0.5, 50 gives 46.
        return (value.toDouble() * scale * 1.852).toInt()
    }

    // 0 = key was released
    fun releaseKey(i: Int) {
        // Only indices 1 to keyCount are tracked, and 0 is ignored. keyPressed must therefore hold
        // at least keyCount + 1 entries. Nothing changes while the animated keys are off.
        if (Keyboard.autoCapitalize && i > 0 && i <= keyCount) {
            keyPressed[i] = 0
            recentChange = 10
        }
    }

    // marks a key as pressed and held
    fun pressKey(i: Int) {
        if (Keyboard.autoCapitalize && i > 0 && i <= keyCount) {
            keyPressed[i] = 1
            // Uses the same index range and animated-keys guard as releaseKey.
            keyStuck[i] = 5
            recentChange = 10
        }
    }

    /**
     * Clears Keyboard.autoRepeat first, so the resize below does not save the settings. It then
     * swaps screenWidth and screenHeight when the stored height is larger, making width the long
     * side, and reruns onSizeChanged with the view's current size.
     */
    fun reset() {
        Keyboard.autoRepeat = false

        enabled = true

        if (Keyboard.screenHeight > Keyboard.screenWidth) {
            val bi = Keyboard.screenHeight
            Keyboard.screenHeight = Keyboard.screenWidth
            Keyboard.screenWidth = bi
        }

        onSizeChanged(width, height, width, height)
        invalidate()
    }

    /**
     * Starts or stops the backing track. When the display shows AFTERRECORDING, it closes the
     * display instead and changes nothing else. Stopping adds the elapsed time to
     * Keyboard.accPlayTime, so starting at 10000 ms uptime and stopping at 70000 adds 60000.
     * Starting uses the current bpm, the drum and bass styles, and the two backing volume knobs.
     */
    fun toggleBackingTrack() {
        if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.AFTERRECORDING) {
            keyboardDisplay.close(closeList)
            return
        }


        if (BackingTrack.isPlaying()) {
            Keyboard.accPlayTime = Keyboard.accPlayTime + (AppUtils.uptime() - Keyboard.accStartTime)
            BackingTrack.stop(true)
            startButton.setSelected(false)
            Keyboard.backingRunning = false
        } else {
            Keyboard.accStartTime = AppUtils.uptime()
            AppUtils.log("Backing Start")
            BackingTrack.startPlayback(Keyboard.bpm.toFloat(), BackingTrack.drumStyles[Keyboard.backingStyleDrum],
                    BackingTrack.bassStyles[Keyboard.transposeSteps], Keyboard.keyAlphaPressed, Keyboard.keyScale, 0L)
            Keyboard.backingRunning = true
            startButton.setSelected(true)
        }
        invalidate()
    }

    // Stops the backing track when the screen leaves; its play time is counted by the caller.
    fun stopAll() {
        BackingTrack.stop(true)
        startButton.setSelected(false)
        Keyboard.backingRunning = false
    }


    /**
     * Opens the edit popup for the recording chosen on the display. The name loses the characters
     * ? : " * | \ / < >, so "a:b" becomes "ab", and recorder[0] loads and plays that file first.
     * The popup offers Cancel, Mix, LoopMix and Save, plus a tempo row and a delete row. It also
     * has an MP3 row when Keyboard.isAdsEnabled is set, and a remix position bar for recordings
     * longer than 3000 ms.
     */
    fun editRecording() {
        if (!AppUtils.requestTwoPermissions((activityContext as Activity),
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return

        var filename = keyboardDisplay.selectedName()
        filename = filename.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "")

        // Play this recording
        try {
            // The current playback is stopped before loading. A recording that fails to load opens
            // no edit popup, whose Save would write the emptied recorder over it.
            recorder[0].stopPlayback()
            if (!recorder[0].loadFromFile(activityContext, Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav", -1)) return
            recorder[0].startPlayback(Runnable { }, null, true, this)

        } catch (ex: Exception) {
        }

        val editText = EditText(activityContext)
        editText.setSingleLine()
        val popup = Popup(activityContext,
                closeList,
                Keyboard.getStringResource(R.string.EditSound),
                Keyboard.getStringResource(R.string.Cancel),
                {
                    // Negative
                    recorder[0].stopPlayback()
                    // Cancel only stops playback and resets selectedIndex; the loaded recording
                    // stays in recorder[0].
                    this.selectedIndex = 0
                },
                Keyboard.getStringResource(R.string.Mix),
                {
                    // Mix and LoopMix start a remix of the loaded recording, and the typed name
                    // becomes lastMessage.
                    startRemix(false, editText.text.toString())
                },
                Keyboard.getStringResource(R.string.LoopMix),
                {
                    startRemix(true, editText.text.toString())
                },
                Keyboard.getStringResource(R.string.Save),
                {
                    // Save!
                    try {
                        val targetFileName = editText.text.toString().replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "")
                        // An empty name writes no file and keeps the old one.
                        require(targetFileName.trim() != "") { "empty name" }
                        // Save writes the recording under the new name first and deletes the old
                        // file only when the name changed, so a rename leaves a single file. An
                        // exception while saving skips the delete.
                        recorder[0].saveToFile("MusicKeyboard/Recordings/" +
                                targetFileName + ".sav")

                        if (targetFileName != filename) {
                            AppUtils.FileHelper.deleteFile(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav")
                        }

                        keyboardDisplay.filenames = Keyboard.listRecordings(activityContext)

                        this.invalidate()

                    } catch (ex: Exception) {
                        AppUtils.log("Rename File Exception: " + ex.message)
                    }

                    recorder[0].stopPlayback()

                })

        val filter = InputFilter { source, start, end, dest, dstart, dend -> null }

        editText.setText(filename)
        // The edited name is limited to 13 characters here, against 30 in the save popup after
        // recording.
        editText.filters = arrayOf(InputFilter.LengthFilter(13), filter)

        popup.messageLayout.addView(editText)

        val horizontal = LinearLayout(activityContext)
        horizontal.orientation = LinearLayout.HORIZONTAL
        popup.messageLayout.addView(horizontal)

        // Speed
        val speedLabel = TextView(activityContext)
        speedLabel.setText(R.string.EditSpeed)
        speedLabel.setTextColor(Color.rgb(20, 20, 20))
        speedLabel.setTextSize(20f)
        val speedLabelParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        speedLabelParams.weight = 1f
        speedLabel.setLayoutParams(speedLabelParams)
        horizontal.addView(speedLabel)

        val bpmLabel = TextView(activityContext)
        bpmLabel.setText("" + recorder[0].tempoDenominator)
        bpmLabel.setTextColor(Color.rgb(20, 20, 20))
        bpmLabel.setTextSize(20f)

        val bpmFastLabel = TextView(activityContext)
        bpmFastLabel.setText(" BPM")
        bpmFastLabel.setTextColor(Color.rgb(20, 20, 20))
        bpmFastLabel.setTextSize(20f)

        val speedPlus = Button(activityContext)
        speedPlus.setText("+")
        speedPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The label text is the current BPM, and tempoDenominator is kept equal to it on each
                // press. The step is 5 and is blocked once the value reaches 400, so from 400 it
                // stays at 400, while from 397 one press gives 402.
                var bpm = (bpmLabel.getText().toString() + "").toInt()
                if (bpm < 400) {
                    bpm = bpm + 5
                }
                val r = recorder[0]
                r.tempoDenominator = bpm
                AppUtils.log("BPM is now $bpm")
                bpmLabel.setText("" + bpm)
            }
        })

        val speedMinus = Button(activityContext)
        speedMinus.setText("-")
        speedMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var bpm = (bpmLabel.getText().toString() + "").toInt()
                // Minus subtracts 5 while the value is above 10, so 15 gives 10 and 10 stays.
                if (bpm > 10)
                    bpm = bpm - 5
                AppUtils.log("BPM is now $bpm")
                val r = recorder[0]
                r.tempoDenominator = bpm
                bpmLabel.setText("" + bpm)
            }
        })
        horizontal.addView(speedMinus)
        horizontal.addView(bpmLabel)
        horizontal.addView(bpmFastLabel)
        horizontal.addView(speedPlus)


        // Delete
        val deleteLayout = LinearLayout(activityContext)
        deleteLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        deleteLayout.orientation = LinearLayout.HORIZONTAL
        popup.messageLayout.addView(deleteLayout)

        val deleteText = TextView(activityContext)
        val deleteParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        deleteParams.weight = 1f
        deleteText.setLayoutParams(deleteParams)
        deleteText.setText(R.string.DeleteRecording)
        deleteText.setTextColor(Color.rgb(20, 20, 20))
        deleteText.setTextSize(20f)
        deleteLayout.addView(deleteText)

        val deleteBtn = Button(activityContext)
        deleteBtn.setText(R.string.Delete)

        // Delete asks for confirmation. Confirming stops playback, deletes the file, refreshes the
        // display's list and closes the edit popup as well.
        deleteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ask before deleting
                Popup(this@KeyboardWidget.activityContext,
                        closeList,
                        Keyboard.getStringResource(R.string.DeleteSure),
                        Keyboard.getStringResource(R.string.OK),
                        {
                            // Delete
                            recorder[0].stopPlayback()
                            AppUtils.FileHelper.deleteFile(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + filename + ".sav")

                            keyboardDisplay.filenames = Keyboard.listRecordings(activityContext)
                            this@KeyboardWidget.invalidate()
                            popup.close(activityContext, true)
                        },
                        Keyboard.getStringResource(R.string.Cancel),
                        null)
            }
        })
        deleteLayout.addView(deleteBtn)


        // The MP3 row is added only while Keyboard.isAdsEnabled is set; its button opens
        // showShareMenu for this file name.
        if (Keyboard.isAdsEnabled) {

            val MP3Layout = LinearLayout(activityContext)
            MP3Layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            MP3Layout.orientation = LinearLayout.HORIZONTAL
            popup.messageLayout.addView(MP3Layout)

            val MP3Label = TextView(activityContext)
            val MP3Params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            MP3Params.weight = 1f
            MP3Label.setLayoutParams(MP3Params)
            MP3Label.setText(R.string.DownloadRecording)
            MP3Label.setTextColor(Color.rgb(20, 20, 20))
            MP3Label.setTextSize(20f)
            MP3Layout.addView(MP3Label)

            val MP3 = Button(activityContext)
            MP3.setText("Get MP3")

            MP3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showShareMenu(MP3, filename)
                }
            })
            MP3Layout.addView(MP3)
        }

        // Remix from position

        if (recorder[0].getLength() > 3000) {
            // Same position bar as in onRecordingStopped, but this listener writes the shared
            // playbackPosition directly, so the chosen start also applies to the next popup.
            val slideLayout = LinearLayout(activityContext)
            slideLayout.orientation = LinearLayout.HORIZONTAL
            slideLayout.addView(Keyboard.createTextView(activityContext, "Remix from position"))

            val sl = SeekBar(activityContext)
            slideLayout.addView(sl, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

            val slLabel = Keyboard.createTextView(activityContext, "")
            val mins = playbackPosition / 60000
            val sec = playbackPosition / 1000 - mins * 60
            slLabel.setText(mins.toString() + ":" + (if (sec < 10) "0" else "") + sec + " min")
            slLabel.setMinWidth(Keyboard.percentOfHeight(20.0))
            sl.setPadding(Keyboard.percentOfHeight(3.0),
                    0,
                    Keyboard.percentOfHeight(3.0),
                    Keyboard.percentOfHeight(3.0))
            sl.setMax(recorder[0].getLength().toInt())
            sl.setProgress(playbackPosition)

            sl.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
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
            popup.messageLayout.addView(slideLayout)
        }

    }

    /**
     * Layout-to-pixel conversion without the 1.852 factor. The knob drawing and the knob touch
     * zones use it together with scaledY, while the buttons use knotsToKmh.
     */
    fun scaled(i: Int): Int {
        return (i * scale).toInt()
    }

    fun showExternalKeyboardHelp() {
        val popup = Popup(activityContext,
                closeList,
                "<b>Plug in an external keyboard!</b><br>You can also play the music keyboard using an external bluetooth or usb keyboard. <b>The keyboard layout must be set to English (QWERTY)!</b> ",
                "OK")
        val help = ImageView(activityContext)
        help.setImageResource(R.drawable.englishlayout)
        popup.messageLayout.addView(help, width / 2, (width / 4))
        popup.messageLayout.setGravity(Gravity.CENTER_HORIZONTAL)
    }

    // maps a layout y position to the scaled screen position
    fun scaledY(y: Int): Int {
        // With scale 0.5 and offset 107, 140 gives 70 + 107 = 177.
        return (y * scale + offset).toInt()
    }

    /**
     * Reloads both metronome sounds into Keyboard each time. The diagnostic panel lists the sound
     * ids, the backing state, Keyboard.maxCount and the backing volume. It appears only when
     * Keyboard.lastAdTime equals one of the two values tested, the same test that decides whether
     * onDraw draws metronomFixButton.
     */
    fun showMetronomDialog() {
        Keyboard.metronomeSound1 = SoundPlayer.load(activityContext, R.raw.metronom1)
        Keyboard.metronomeSound2 = SoundPlayer.load(activityContext, R.raw.metronom2)

        if (Keyboard.lastAdTime==66904L || Keyboard.lastAdTime==1L) {
            val activity = activityContext as Activity
            val tv = Keyboard.createScaledTextView(activityContext, "Metronom fixed: "+Keyboard.metronomeSound1+","+Keyboard.metronomeSound2+"Backing: "+BackingTrack.isPlaying()+"Takt: "+Keyboard.maxCount+"Volume: "+Keyboard.keyAlphaPressed) as View
            SlidePanel(activity, tv, 5, 5000L, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Flips the hint mode shared by every instance and keeps helpButton's look in step. The popup
     * confirms the new state with the matching icon.
     */
    fun toggleHelpMode() {
        showHints = !showHints
        val ni: Popup
        helpButton.setSelected(showHints)
        invalidate()
        ni = if (showHints) {
                  Popup(activityContext,closeList,"Help mode activated. Just press a keyboard button, and I will help you!","Thanks!")
                } else {
                  Popup(activityContext,closeList,"Help mode deactivated.",Keyboard.getStringResource(R.string.OK))
        }
        ni.addImage(activityContext, if (showHints) R.drawable.help else R.drawable.helpgrey, Keyboard.percentOfHeight(10.0), Keyboard.percentOfHeight(10.0))
    }

    /**
     * Draws the keyboard surface, the keys, the knobs and the buttons.
     * An exception is logged together with the number of the section
     * in which it was thrown.
     */
    override fun onDraw(canvas: Canvas) {
        // Start time for the drawing duration logged at the end.
        val log = AppUtils.uptime()
        for (pass in 0..0) {
            // Nothing is drawn until onSizeChanged has created the surface bitmap.
            val bb = backgroundBitmap ?: return
            var line = 1
            try {
                val context = this.context

                // When Keyboard.isTapToPlay is set, the activity is finished instead of drawing.
                if (Keyboard.isTapToPlay) {
                    AppUtils.finishActivity(context as Activity)
                    return
                }

                AppUtils.log("Canvas width is " + canvas.width + " while keyboard width is " + Keyboard.screenWidth + "," + Keyboard.screenHeight)
                val widthL = canvas.width
                val widthH = canvas.height

                val backWidth = bb.width
                val offsetX = 0
                val localbb = backgroundBitmap
                // The surface is placed so that its lower 9% reaches into the key row, where the
                // keys drawn later cover it. This matches the offset computed in onSizeChanged,
                // except that it uses the canvas height.
                var offsetY = widthH - (localbb!!.height * 0.91f).toInt()
                offsetY -= keyBitmap.height
                AppUtils.log("Offsety is $offsetY")

                paint.typeface = Keyboard.regularFont

                canvas.drawBitmap(bb, offsetX.toFloat(), offsetY.toFloat(), paint)    // draw keyboard surface

                keyboardDisplay.draw(canvas)

                paint.color = Color.RED
                if (Keyboard.isSoundsLoaded) {
                    knotsToKmh(50)
                }

                val clickareawidth = if (Keyboard.isSoundsLoaded) {
                    (widthL - knotsToKmh(50)) / Keyboard.keyCount
                } else {
                    widthL / Keyboard.keyCount
                }

                line = 2
                // First pass: all full-height keys (types 1, 3, 4 and 5). keyStuck advances here
                // once per frame, so the speed of the press animation depends on the redraw rate.
                for (i in 1..Keyboard.keyCount) {
                    if (keyTypes[i].toInt() == 1 || keyTypes[i].toInt() == 3 || keyTypes[i].toInt() == 4 || keyTypes[i].toInt() == 5) {
                        if (keyPressed[i].toInt() == 0) {
                            if (keyStuck[i] > 0) {
                                keyStuck[i]--
                            }

                        }
                        if (keyPressed[i].toInt() == 1) {
                            if (keyStuck[i] < 10) {
                                keyStuck[i] += 2
                            }
                        }

                        // While split mode is on, the split point key is drawn pressed, marking
                        // where the keyboard divides.
                        if (keyStuck[i] > 0 || (i == Keyboard.chordType && Keyboard.hasFocus)) {
                            if (keyTypes[i].toInt() == 1) {
                                // Type 1 and type 5 keys sink by 1% of the key height per keyStuck
                                // step, 11% at the maximum of 11. Types 3 and 4 use keyStuck mod 2
                                // and so move by at most 1%.
                                canvas.drawBitmap(keyPressedBitmap, keyX[i].toFloat(), widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]), paint)
                            }
                            if (keyTypes[i].toInt() == 3) {
                                canvas.drawBitmap(blackKeyBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)), paint)
                            }
                            if (keyTypes[i].toInt() == 4) {
                                canvas.drawBitmap(keyGamelanBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)), paint)
                            }
                            if (keyTypes[i].toInt() == 5) {
                                canvas.drawBitmap(blackKeyBigBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]), paint)
                            }
                        } else {
                            if (keyTypes[i].toInt() == 1) {
                                canvas.drawBitmap(keyBitmap, keyX[i].toFloat(), (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 3) {
                                canvas.drawBitmap(blackKeyBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 4) {
                                canvas.drawBitmap(keyGamelanBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 5) {
                                canvas.drawBitmap(blackKeyBigBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                        }

                        // The label index is keyPitch + 35, floored at 0, so pitch 1 reads entry
                        // 36, "C3".
                        val j = kotlin.math.max(0, keyPitch[i].toInt() + 47 - 12)
                        val ytext: Float
                        if (keyTypes[i].toInt() == 3 || keyTypes[i].toInt() == 4 || keyTypes[i].toInt() == 5) {
                            // The label sits 7/8 of the way down the key and moves with it.
                            ytext = widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)) + keyBitmap.height * 7 / 8
                        } else
                            ytext = widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]) + keyBitmap.height * 7 / 8

                        // CONLY shows only the labels that contain "C".
                        if (Keyboard.notationMode == Keyboard.NotationMode.ALL) {
                            canvas.drawText(keyNames[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.notationMode == Keyboard.NotationMode.DOREMI) {
                            canvas.drawText(keyNames2[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.notationMode == Keyboard.NotationMode.SAREGA) {
                            canvas.drawText(keyNames3[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.notationMode == Keyboard.NotationMode.CONLY) {
                            if (keyNames[j].contains("C")) {
                                canvas.drawText(keyNames[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                            }
                        }
                    }
                }

                line = 3
                // Type 2 keys are drawn in this second pass, after all other types, so they paint
                // over the neighbouring keys. This loop reaches index Keyboard.keyCount + 1, and the
                // count must stay at most keyCount + 8 for the arrays sized above.
                for (ix in 0..Keyboard.keyCount + 1) {
                    if (keyTypes[ix].toInt() == 2) {
                        if (keyPressed[ix].toInt() == 0) {
                            if (keyStuck[ix] > 0) {
                                keyStuck[ix]--
                            }

                        }
                        if (keyPressed[ix].toInt() == 1) {
                            if (keyStuck[ix] < 10) {
                                keyStuck[ix] += 2
                            }
                        }

                        if (keyStuck[ix] > 0 || (ix == Keyboard.chordType && Keyboard.hasFocus)) {
                            if (keyTypes[ix].toInt() == 2) {
                                // Black keys are drawn 15% of their own width to the left of keyX.
                                canvas.drawBitmap(blackKeyPressedBitmap, (keyX[ix] - blackKeyBitmap2.width * 0.15f), widthH - keyBitmap.height * (1f - 0.01f * keyStuck[ix]), paint)
                            }
                        } else {
                            if (keyTypes[ix].toInt() == 2) {
                                canvas.drawBitmap(blackKeyBitmap2, (keyX[ix] - blackKeyBitmap2.width * 0.15f), (widthH - keyBitmap.height).toFloat(), paint)
                            }
                        }
                    }
                }

                // The pitch bend wheel is drawn at the left edge while pitch bend is on.
                if (Keyboard.isSoundsLoaded) {
                    canvas.drawBitmap(backgroundBitmap2, knotsToKmh(0).toFloat(), knotsToKmhWithOffset(153).toFloat(), paint)
                }

                // Each of the four knobs rotates by 270° × its 0..1 value about its own centre:
                // the bitmap is moved so its centre sits at the origin, rotated, then moved into
                // place. A value of 0.5 turns it 135°. A halo marks an active knob: the first
                // always, the second while split is on, the third while the backing plays and the
                // fourth while the bass line is enabled. Inactive knobs use the off bitmap.
                canvas.drawBitmap(knobHaloBitmap, scaled(180).toFloat(), scaledY(110).toFloat(), paint)

                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyAlpha)
                matrix.postTranslate(scaled(210).toFloat(), scaledY(140).toFloat())
                canvas.drawBitmap(knobBitmap, matrix, null)

                if (Keyboard.hasFocus) {
                    canvas.drawBitmap(knobHaloBitmap, scaled(240).toFloat(), scaledY(110).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyScalePressed)
                matrix.postTranslate(scaled(270).toFloat(), scaledY(140).toFloat())
                if (Keyboard.hasFocus) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                if (BackingTrack.isPlaying()) {
                    canvas.drawBitmap(knobHaloBitmap, scaled(180).toFloat(), scaledY(180).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyAlphaPressed)
                matrix.postTranslate(scaled(210).toFloat(), scaledY(210).toFloat())
                if (BackingTrack.isPlaying()) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                if (BackingTrack.isEnabled()) {
                    canvas.drawBitmap(knobHaloBitmap, scaled(240).toFloat(), scaledY(180).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyScale)
                matrix.postTranslate(scaled(270).toFloat(), scaledY(210).toFloat())
                if (BackingTrack.isEnabled()) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                line = 4
                startButton.draw(canvas)
                // The selection of these buttons is re-read from state on every frame, so their
                // look follows changes made anywhere.
                syncButton.isSelected = recordingActive
                syncButton.draw(canvas)
                bassEnableButton.isSelected = BackingTrack.isEnabled()
                bassEnableButton.draw(canvas)
                ABButton.isSelected = BackingTrack.alternate
                ABButton.draw(canvas)
                changeKeyboardButton.draw(canvas)
                demoButton.draw(canvas)
                dualButton.draw(canvas)
                splitButton.draw(canvas)
                resetButton.draw(canvas)
                // Key count and bpm are printed as text on the surface.
                canvas.drawText("" + Keyboard.keyCount, knotsToKmh(51).toFloat(), knotsToKmhWithOffset(93).toFloat(), keyboardFont)
                canvas.drawText("Keys.", knotsToKmh(51).toFloat(), knotsToKmhWithOffset(100).toFloat(), keyboardSmallFont)

                canvas.drawText("" + Keyboard.bpm, knotsToKmh(78).toFloat(), knotsToKmhWithOffset(93).toFloat(), keyboardFont)
                canvas.drawText("BPM", knotsToKmh(78).toFloat(), knotsToKmhWithOffset(100).toFloat(), keyboardSmallFont)

                line = 5
                // Each effect's label comes from keyboardDisplay.effectLabel for its signed level
                // and is drawn below its button.
                val fadeInLabel = keyboardDisplay.effectLabel(Keyboard.fadeIn)
                canvas.drawText(fadeInLabel, (fadeInButton.x + fadeInButton.width / 2).toFloat(), (fadeInButton.y + fadeInButton.height + knotsToKmh(12)).toFloat(), keyboardFontGrey)
                val rotoLabel = keyboardDisplay.effectLabel(Keyboard.rotoLevel)
                canvas.drawText(rotoLabel, (rotoButton.x + rotoButton.width / 2).toFloat(), (rotoButton.y + rotoButton.height + knotsToKmh(12)).toFloat(), keyboardFontGrey)
                val vibraLabel = keyboardDisplay.effectLabel(Keyboard.vibraLevel)
                canvas.drawText(vibraLabel, (VibraButton.x + VibraButton.width / 2).toFloat(), (VibraButton.y + VibraButton.height + knotsToKmh(12)).toFloat(), keyboardFontGrey)
                val echoLabel = keyboardDisplay.effectLabel(Keyboard.echoLevel)
                canvas.drawText(echoLabel, (EchoButton.x + EchoButton.width / 2).toFloat(), (EchoButton.y + EchoButton.height + knotsToKmh(12)).toFloat(), keyboardFontGrey)

                // Each effect button is selected exactly when its level is positive, whatever the
                // toggles set earlier.
                rotoButton.isSelected = Keyboard.rotoLevel > 0
                rotoButton.draw(canvas)
                VibraButton.isSelected = Keyboard.vibraLevel > 0
                VibraButton.draw(canvas)
                EchoButton.isSelected = Keyboard.echoLevel > 0
                EchoButton.draw(canvas)
                fadeInButton.isSelected = Keyboard.fadeIn > 0
                fadeInButton.draw(canvas)

                // The pitch bend button follows Keyboard.isSoundsLoaded. Below level 7 it is
                // dimmed, and togglePitchBend only shows the unlock notice.
                pitchbendButton.isSelected = Keyboard.isSoundsLoaded
                if (Achievements.currentLevel() < 7) {
                    paint.alpha = 100
                }
                pitchbendButton.draw(canvas, paint)
                paint.alpha = 255
                instrumentButton.draw(canvas)
                accButton.draw(canvas)
                drumsButton.draw(canvas)

                line = 6
                // recordingButton must be set before the first frame. Otherwise this throws, and the
                // remaining buttons and the redraw request are skipped.
                recordingButton!!.draw(canvas)
                playButton.draw(canvas)
                editButton.draw(canvas)
                if (redrawCount > 0) {
                    redrawCount--
                    postInvalidateDelayed(10L)
                }

                line = 7
                settingsButton.draw(canvas)
                exitButton.draw(canvas)
                helpButton.draw(canvas)
                if (Keyboard.lastAdTime == 66904L || Keyboard.lastAdTime == 1L) {
                    metronomFixButton.draw(canvas)
                }
                keyboardButton.draw(canvas)
                // The news button is drawn only while there are unread chat messages.
                if (Chat.unreadCount > 0) {
                    newsButton.isSelected = true
                    newsButton.draw(canvas)
                } else {
                    newsButton.isSelected = false
                }
            } catch (e: Exception) {
                // An exception ends the frame at the failing section; the section marker in the
                // report shows how far drawing got.
                AppUtils.log("Exception: " + e.message)
                Keyboard.sendEvent("e", "Exception in onDraw in line " + line + ": " + AppUtils.stackTraceString(e))
            }
        }

        AppUtils.log("Drawing took " + (AppUtils.uptime() - log) + "ms")
    }

    // Loads and scales the key, keyboard and knob bitmaps, creates the paints and places the buttons.
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero width or height changes nothing else. If this happens on the first call, all
        // bitmaps and buttons stay unset, and onDraw keeps drawing nothing.
        if (w == 0 || h == 0) {
            Keyboard.sendEvent("e", ((if (enabled) "OnSizeChanged with width " else "Manual OnSizeChanged with width ") + w+" and height "+h+". This should be impossible."))
            enabled = false
            return
        }

        AppUtils.log("SIZE CHANGED to "+w+","+h+" and we have "+width+" and "+height+" with screen size"+Keyboard.screenWidth+" and "+Keyboard.screenHeight)

        // Placeholder, so the error report can read temp's size even if the first load fails.
        var temp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444)

        // The vertical offset is computed from Keyboard.screenHeight, not from h.
        val h2 = Keyboard.screenHeight
        var w2 = w

        // step that is running, reported when loading fails
        var line = 0

        try {
            val viewContext = getContext()
            line = 4
            // Runs first because every key bitmap width below divides by the whiteKeyCount it
            // sets.
            layoutKeys()

            line = 5
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbendwheel)
            // The wheel bitmap is a tenth of the width, with its height scaled to keep the aspect
            // ratio.
            backgroundBitmap2 = Bitmap.createScaledBitmap(
                temp,
                w / 10,
                w / 10 * temp.getHeight() / temp.getWidth(),
                true
            )

            line = 6
            if (Keyboard.isSoundsLoaded) {
                w2 -= backgroundBitmap2.width        //leave room for the pitch bend wheel
            }

            // Bigger white keys are 25% taller. Bigger black keys use 1.4 instead of 1.1 in their
            // width.
            var k = 1.0f
            if (Keyboard.biggerWhiteKeys == 1)
                k = 1.25f

            var space = 1.1f
            if (Keyboard.biggerBlackKeys == 1)
                space = 1.4f

            //key
            line = 7
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.key)
            // White keys are w2 / whiteKeyCount × 1.1 wide, with the first division done in
            // integers, and w / 11 × 2.2 × k high. For w2 = w = 1100 with 13 white keys, that
            // gives 84 × 1.1 = 92 px wide and 220 px high.
            keyBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keypressed
            line = 8
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keypressed)
            keyPressedBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keygamelan
            line = 7
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keygamelan)
            keyGamelanBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keygamelan2
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keygamelan2)
            blackKeyBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkey
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblack)
            // The type 5 key bitmap is 25% wider than a white key.
            blackKeyBigBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap * 1.25f).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkey
            line = 9
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblack)
            // The type 2 black key width is 0.55 × 1.1 × space × 1.5 of the white slot, computed
            // in floating point, and its height is half the white key's. With w2 = 1100, 13 white
            // keys and space 1.1, it is 84 px wide and 110 px high.
            blackKeyBitmap2 = Bitmap.createScaledBitmap(
                temp,
                (0.55 * w2 / whiteKeyCount * keyOverlap * space * 1.5f).toInt(),
                (0.5 * w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkeypressed
            line = 10
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblackpressed)
            blackKeyPressedBitmap = Bitmap.createScaledBitmap(
                temp,
                (0.55 * w2 / whiteKeyCount * keyOverlap * space * 1.5f).toInt(),
                (0.5 * w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            line = 11
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboard)
            // The surface is scaled to the view's width with its aspect ratio kept, and scale
            // records the factor so all layout coordinates can follow it.
            backgroundBitmap = Bitmap.createScaledBitmap(temp, width, width * temp.getHeight() / temp.getWidth(), true)

            line = 12
            scale = width.toFloat() / temp.getWidth()

            line = 13
            AppUtils.log("Zoom is " + scale)


            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopf)
            // Knob bitmaps are scaled by the same factor as the surface.
            knobBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopfoff)
            knobOffBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopfhalo)
            knobHaloBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 15
            // The paints are created before the buttons because ShiftUp, ShiftDown and
            // lessonButton take keyboardFont for their text. Text sizes are given in layout units:
            // 12, 11, 15 and 6.
            keyboardFont = Paint()

            line = 16
            keyboardFont.setColor(Color.rgb(180, 180, 180))

            line = 17
            keyboardFont.setTextSize(knotsToKmh(12).toFloat())

            line = 18
            keyboardFont.setTypeface(Keyboard.regularFont)

            line = 19
            keyboardFont.setTextAlign(Paint.Align.CENTER)

            line = 15
            keyboardFontGrey = Paint()

            line = 16
            keyboardFontGrey.setColor(Color.rgb(110, 110, 110))

            line = 17
            keyboardFontGrey.setTextSize(knotsToKmh(11).toFloat())

            line = 18
            keyboardFontGrey.setTypeface(Keyboard.regularFont)

            line = 19
            keyboardFontGrey.setTextAlign(Paint.Align.CENTER)


            line = 20
            coinFont = Paint()

            line = 21
            coinFont.setColor(Color.rgb(220, 220, 180))

            line = 22
            coinFont.setTextSize(knotsToKmh(15).toFloat())
            line = 23
            coinFont.setTypeface(Keyboard.regularFont)
            line = 24
            coinFont.setTextAlign(Paint.Align.LEFT)


            line = 25
            keyboardSmallFont = Paint()

            line = 26
            keyboardSmallFont.setColor(Color.rgb(180, 180, 180))

            line = 27
            keyboardSmallFont.setTextSize(knotsToKmh(6).toFloat())

            line = 28
            keyboardSmallFont.setTypeface(Keyboard.regularFont)

            line = 29
            keyboardSmallFont.setTextAlign(Paint.Align.CENTER)

            line = 30
            backgroundBitmap!!.width
            line = 31
            val height3 = (backgroundBitmap!!.height * 0.91f).toInt()
            line = 32
            offset = h2 - height3 - keyBitmap.height

            line = 33
            val temp3 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbutton)

            line = 34
            BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttonpressed)

            line = 35
            // temp5 and temp6 are each handed to two buttons: KeyCountUpButton and SpeedUp, and
            // KeyCountDownButton and SpeedDown. temp3 goes to both ShiftUp and ShiftDown, which differ
            // only by their text.
            val temp5 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttonup)

            line = 36
            val temp6 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttondown)

            line = 37
            // the buttons are only created once
            if (recordingButton == null) {
                //start
                line = 38
                // Created only in the first successful pass; each later pass only moves and
                // resizes the buttons below.
                startButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.start),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.startpressed)
                )
                line = 39
                syncButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.sync),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.syncpressed)
                )
                line = 40

                dualButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.dual),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.dualpressed)
                )
                // Selection states are read once, at creation. Later size changes do not re-read
                // Keyboard.isSoundEnabled, Keyboard.hasFocus or showHints.
                dualButton.setSelected(Keyboard.isSoundEnabled)
                line = 41

                splitButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.split),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.splitpressed)
                )
                splitButton.setSelected(Keyboard.hasFocus)
                line = 42

                // The same bitmap is used for both states, so pressing does not change Reset's
                // look. pitchbendButton is built the same way.
                resetButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.reset),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.reset)
                )
                line = 44


                bassEnableButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.bassenablebutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.bassenabledbuttonpressed)
                )
                line = 44

                ABButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.ab),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.abpressed)
                )
                line = 44

                changeKeyboardButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.changekeyboard)
                )
                line = 44


                demoButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.demo),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.demopressed)
                )
                line = 47

                pitchbendButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbend2),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbend2)
                )
                line = 48

                //Record, Play, Edit Buttons
                recordingButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.recordoff),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.record)
                )
                line = 48

                playButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.playbutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.playbuttonpressed)
                )
                line = 48


                editButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.editbutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.editbuttonpressed)
                )
                line = 49


                //zurueck
                BackButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.back)
                )
                line = 50

                //up arrow
                KeyCountUpButton = BitmapItem(temp5)
                line = 51


                //down arrow
                KeyCountDownButton = BitmapItem(temp6)
                line = 51

                SpeedUp = BitmapItem(temp5)
                line = 51


                SpeedDown = BitmapItem(temp6)
                line = 52


                ShiftUp = BitmapItem(temp3)
                // keyboardFont must already exist here, which is why the paints are created before
                // this block. Moving this block above them throws
                // UninitializedPropertyAccessException.
                ShiftUp.setText("<", keyboardFont)
                line = 53


                ShiftDown = BitmapItem(temp3)
                ShiftDown.setText(">", keyboardFont)
                line = 46


                EchoButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.echo),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.echopressed)
                )
                line = 45

                //effects
                rotoButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.roto),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.rotopressed)
                )
                line = 46

                VibraButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.vibra),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.vibrapressed)
                )
                line = 46

                fadeInButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.fade),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.fadepressed)
                )
                line = 56

                //settings
                settingsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.welcomesettings)
                )
                line = 56

                //exit button
                exitButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.exit)
                )
                line = 57

                //Achievements
                AchievementsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.trophy),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.trophy1)
                )
                line = 58

                Coin = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.coin)
                )
                line = 58

                ChartsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.charts),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chartsanimated)
                )
                line = 58

                helpButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.helpgrey),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.help)
                )
                // Set from showHints only when the button is created.
                helpButton.setSelected(showHints)
                line = 58

                keyboardButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardsymbol)
                )

                metronomFixButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.metronomfix)
                )
                line = 59

                lessonButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chalkboard)
                )
                line = 60

                shopButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.shop)
                )

                ChatButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chatbubble),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chatbubble1)
                )


                newsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.mailfriends),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.mailfullfriends)
                )
                line = 63

                instrumentButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.instrumentbutton))
                line = 64
                accButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.bassbutton))
                line = 65
                drumsButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.drumsbutton))
            }

            line = 91
            // Controls placed with knotsToKmhWithOffset move with the keyboard surface. The
            // buttons along the top edge use knotsToKmh alone and stay fixed to the top of the
            // view.
            instrumentButton.resize(
                knotsToKmh(188).toFloat(),
                knotsToKmhWithOffset(13).toFloat(),
                knotsToKmh(32).toFloat()
            )
            line = 92
            accButton.resize(knotsToKmh(227).toFloat(), knotsToKmhWithOffset(13).toFloat(), knotsToKmh(32).toFloat())

            line = 93
            drumsButton.resize(knotsToKmh(266).toFloat(), knotsToKmhWithOffset(13).toFloat(), knotsToKmh(32).toFloat())


            line = 64
            startButton.resize(
                knotsToKmh(36).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            startButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 65
            syncButton.resize(
                knotsToKmh(78).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            syncButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //bass enable change
            line = 66
            bassEnableButton.resize(
                knotsToKmh(120).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            bassEnableButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 67
            ABButton.resize(knotsToKmh(161).toFloat(), knotsToKmhWithOffset(132).toFloat(), knotsToKmh(38).toFloat())
            ABButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 68
            changeKeyboardButton.resize(
                knotsToKmh(230).toFloat(),
                knotsToKmhWithOffset(130).toFloat(),
                knotsToKmh(27).toFloat()
            )
            changeKeyboardButton.setPadding(0, knotsToKmh(0), 0, knotsToKmh(0))

            //zurueck Button
            line = 70
            // The back button uses raw pixel values and 5/26 of the width rather than layout
            // units.
            BackButton.resize(15f, 10f, (width * 5 / 26).toFloat())

            line = 71
            KeyCountUpButton.resize(knotsToKmh(38).toFloat(), knotsToKmhWithOffset(50).toFloat(), knotsToKmh(23).toFloat())

            line = 72
            KeyCountDownButton.resize(knotsToKmh(38).toFloat(), knotsToKmhWithOffset(97).toFloat(), knotsToKmh(23).toFloat())

            line = 72
            SpeedUp.resize(knotsToKmh(65).toFloat(), knotsToKmhWithOffset(50).toFloat(), knotsToKmh(23).toFloat())

            line = 72
            SpeedDown.resize(knotsToKmh(65).toFloat(), knotsToKmhWithOffset(97).toFloat(), knotsToKmh(23).toFloat())

            line = 73
            ShiftUp.resize(knotsToKmh(3).toFloat(), knotsToKmhWithOffset(130).toFloat(), knotsToKmh(23).toFloat())
            ShiftUp.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 74
            ShiftDown.resize(
                knotsToKmh(460).toFloat(),
                knotsToKmhWithOffset(130).toFloat(),
                knotsToKmh(23).toFloat()
            )
            ShiftDown.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //recordbutton, playbutton, editbutton
            line = 79
            recordingButton!!.resize(
                knotsToKmh(326).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                knotsToKmh(38).toFloat()
            )
            recordingButton!!.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 79
            playButton.resize(
                knotsToKmh(366).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                knotsToKmh(38).toFloat()
            )
            playButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 79
            editButton.resize(
                knotsToKmh(406).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                knotsToKmh(38).toFloat()
            )
            editButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //demobutton
            line = 66
            demoButton.resize(
                knotsToKmh(291).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            demoButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //dual button
            line = 67
            dualButton.resize(
                knotsToKmh(333).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            dualButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 68
            splitButton.resize(
                knotsToKmh(375).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            splitButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 69
            resetButton.resize(
                knotsToKmh(417).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                knotsToKmh(38).toFloat()
            )
            resetButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //fadein
            line = 81
            fadeInButton.resize(
                knotsToKmh(325).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                knotsToKmh(31).toFloat()
            )
            fadeInButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //roto
            line = 80
            rotoButton.resize(
                knotsToKmh(356).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                knotsToKmh(31).toFloat()
            )
            rotoButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //vibra
            line = 81
            VibraButton.resize(
                knotsToKmh(387).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                knotsToKmh(31).toFloat()
            )
            VibraButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //echo
            line = 80
            EchoButton.resize(knotsToKmh(418).toFloat(), knotsToKmhWithOffset(61).toFloat(), knotsToKmh(31).toFloat())
            EchoButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //exit button
            line = 83
            // The right-edge buttons step left from width in units of 30: Exit at 30, Settings at
            // 60, Help at 90, Keyboard at 120 and MetronomFix at 150. AchievementsButton below
            // takes exactly the same arguments as settingsButton.
            exitButton.resize((width - knotsToKmh(30)).toFloat(), knotsToKmh(2).toFloat(), knotsToKmh(18).toFloat())
            exitButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //settings button
            line = 83
            settingsButton.resize(
                (width - knotsToKmh(60)).toFloat(),
                knotsToKmh(4).toFloat(),
                knotsToKmh(20).toFloat()
            )
            settingsButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 83
            helpButton.resize(
                (width - knotsToKmh(90)).toFloat(),
                knotsToKmh(2).toFloat(),
                knotsToKmh(24).toFloat()
            )

            line = 83
            keyboardButton.resize(
                (width - knotsToKmh(120)).toFloat(),
                knotsToKmh(2).toFloat(),
                knotsToKmh(24).toFloat()
            )

            metronomFixButton.resize(
                (width - knotsToKmh(150)).toFloat(),
                knotsToKmh(2).toFloat(),
                knotsToKmh(24).toFloat()
            )


            //Achievements
            line = 84
            AchievementsButton.resize(
                (width - knotsToKmh(60)).toFloat(),
                knotsToKmh(4).toFloat(),
                knotsToKmh(20).toFloat()
            )
            AchievementsButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //chat button
            line = 85
            ChatButton.resize(
                (width - knotsToKmh(96)).toFloat(),
                knotsToKmh(4).toFloat(),
                knotsToKmh(25).toFloat()
            )
            ChatButton.setPadding(knotsToKmh(0), knotsToKmh(10), knotsToKmh(0), knotsToKmh(10))

            //charts
            line = 87
            ChartsButton.resize(
                (width - knotsToKmh(175)).toFloat(),
                knotsToKmh(2).toFloat(),
                knotsToKmh(70).toFloat()
            )

            //pitchbend
            line = 88
            pitchbendButton.resize(knotsToKmh(10).toFloat(), knotsToKmh(6).toFloat(), knotsToKmh(25).toFloat())
            pitchbendButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            //messages
            line = 86
            newsButton.resize(knotsToKmh(45).toFloat(), knotsToKmh(8).toFloat(), knotsToKmh(31).toFloat())
            newsButton.setPadding(knotsToKmh(0), knotsToKmh(10), knotsToKmh(0), knotsToKmh(10))

            //lessons
            line = 89
            lessonButton.resize(knotsToKmh(45).toFloat(), knotsToKmh(7).toFloat(), knotsToKmh(33).toFloat())
            lessonButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 90
            // If Lessons.lessons is missing, an event is reported and the lessons are created
            // here.
            if (Lessons.lessons == null) {
                Keyboard.sendEvent("e", "Draw: Lessons was null")
                Lessons.createLessons()
            }

            //default text on lesson button
            line = 91
            // lessonButton shows the number of finished lessons.
            val lessonsText = "" + Keyboard.lessonsFinished
            lessonButton.setText(lessonsText, keyboardFont)

            line = 92
            shopButton.resize(knotsToKmh(88).toFloat(), knotsToKmh(5).toFloat(), knotsToKmh(25).toFloat())
            shopButton.setPadding(0, knotsToKmh(10), 0, knotsToKmh(10))

            line = 93
            Coin.resize(knotsToKmh(125).toFloat(), knotsToKmh(6).toFloat(), knotsToKmh(20).toFloat())
            Coin.setPadding(knotsToKmh(0), knotsToKmh(10), knotsToKmh(30), knotsToKmh(10))

            line = 94
            // The display's buttons are laid out after scale and offset have their final values.
            keyboardDisplay.layoutButtons()

            line = 95
            // A resize saves the settings only while Keyboard.autoRepeat is set; reset clears it
            // first.
            if (Keyboard.autoRepeat) {
                Keyboard.saveSettings()
            }
        } catch (e: OutOfMemoryError) {
            // Out of memory sets Keyboard.networkError and starts a disk space check; the remix
            // load below still runs.
            AppUtils.log("KeyboardWidget Init: Catching out of memory.")

            Keyboard.sendEvent("e", "Error onSizeChanged: Out of Memory.")

            Keyboard.networkError = true

            Keyboard.checkDiskSpace(getContext(), closeList)
        } catch (e: Exception) {
            AppUtils.log("KeyboardWidget Init: Error: Cannot load keyboard images.")

            Keyboard.sendEvent(
                "e",
                ("Error onSizeChanged with w: " + w + " and h: " + h2 + " and oldw: " + w + " and oldh " + h2 + " and temp: " + temp.getWidth() + " to " + temp.getHeight() + " in line: " + line + " " + AppUtils.stackTraceString(
                    e
                ))
            )
            AppUtils.logException(e)
        }

        // A remix requested from elsewhere runs after the layout, even when loading the images
        // failed. The recording named by lastMessage is loaded into recorder[0] and a non-looping
        // remix is started. A failure is only logged.
        if (hintsEnabled) {
            hintsEnabled = false

            try {
                val activeRecorder = recorder[0]
                activeRecorder.loadFromFile(
                    activityContext,
                    (Environment.getExternalStorageDirectory().toString()
                            + "/MusicKeyboard/Recordings/" + lastMessage + ".sav"), -1
                )

                startRemix(false, lastMessage)
            } catch (e: Exception) {
                AppUtils.log("Remixing: cannot load " + lastMessage + ": " + e)
            }
        }
    }

    // Transform touch inputs to keys
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This is the index of the pointer that changed in this event, not its id. Arrays keyed by
        // finger id, pointerKey among them, go through event.getPointerId(pointerId).
        val pointerId = MotionEventCompat.getActionIndex(event)
        // Only the pointer that changed is hit-tested here; moves of all pointers are handled in
        // handlePointerEvents.
        val xM = MotionEventCompat.getX(event, pointerId).toInt()
        val yM = MotionEventCompat.getY(event, pointerId).toInt()
        val pressure = event.getPressure(pointerId)
        val size = event.getSize(pointerId)
        AppUtils.log("Pressure: $pressure and ${event.getSize(pointerId)}")
        val action = MotionEventCompat.getActionMasked(event)
        val pointerCount = event.pointerCount

        // Where the finger is relative to keys
        val therelativekey = hitTest(xM, yM)
        val key = therelativekey.first

        when (action) {

            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // On-screen button hit tests
                if (Keyboard.volumeLevel == 0) {
                    // The on-screen controls react only while Keyboard.volumeLevel is 0. Every
                    // test is independent, so a touch inside two overlapping rectangles triggers
                    // both handlers.
                    if (KeyCountUpButton.contains(xM, yM)) {
                        increaseLength()
                    }
                    if (KeyCountDownButton.contains(xM, yM)) {
                        decreaseLength()
                    }
                    if (SpeedUp.contains(xM, yM)) {
                        increaseDrumSpeed()
                    }
                    if (SpeedDown.contains(xM, yM)) {
                        decreaseDrumSpeed()
                    }
                    if (ShiftUp.contains(xM, yM)) {
                        shiftOctave(true)
                    }
                    if (ShiftDown.contains(xM, yM)) {
                        shiftOctave(false)
                    }
                    if (syncButton.contains(xM, yM)) {
                        toggleStartMode()
                    }
                    if (startButton.contains(xM, yM)) {
                        toggleBackingTrack()
                    }
                    if (bassEnableButton.contains(xM, yM)) {
                        toggleBass()
                    }
                    if (ABButton.contains(xM, yM)) {
                        toggleDrumVariation()
                    }
                    if (changeKeyboardButton.contains(xM, yM)) {
                        advanceKeyboardType()
                    }
                    if (demoButton.contains(xM, yM)) {
                        toggleDemo()
                    }
                    if (dualButton.contains(xM, yM)) {
                        toggleDual()
                    }
                    if (splitButton.contains(xM, yM)) {
                        toggleSplit()
                    }
                    if (resetButton.contains(xM, yM)) {
                        showResetDialog()
                    }
                    if (settingsButton.contains(xM, yM)) {
                        openSettings()
                    }

                    if (exitButton.contains(xM, yM)) {
                        showHelp()
                    }
                    if (helpButton.contains(xM, yM)) {
                        toggleHelpMode()
                    }
                    if (keyboardButton.contains(xM, yM)) {
                        showExternalKeyboardHelp()
                    }
                    if (metronomFixButton.contains(xM, yM)) {
                        showMetronomDialog()
                    }
                    if (newsButton.contains(xM, yM) && Chat.unreadCount > 0) {
                        openChat()
                    }
                    //Effects
                    if (EchoButton.contains(xM, yM)) {
                        toggleEcho()
                    }
                    if (rotoButton.contains(xM, yM)) {
                        toggleRoto()
                    }
                    if (VibraButton.contains(xM, yM)) {
                        toggleVibra()
                    }
                    if (fadeInButton.contains(xM, yM)) {
                        toggleFadeIn()
                    }
                    if (pitchbendButton.contains(xM, yM)) {
                        togglePitchBend()
                    }
                    // Recorder buttons
                    if (recordingButton!!.contains(xM, yM)) {
                        toggleRecording()
                    }
                    if (playButton.contains(xM, yM)) {
                        togglePlay()
                    }
                    if (editButton.contains(xM, yM)) {
                        toggleEditMode()
                    }
                    if (instrumentButton.contains(xM, yM)) {
                        showInstrumentSelector()
                    }
                    if (accButton.contains(xM, yM)) {
                        showBassSelector()
                    }
                    if (drumsButton.contains(xM, yM)) {
                        showDrumSelector()
                    }
                    // Display buttons
                    if (keyboardDisplay.displayButton.contains(xM, yM)) {
                        // A tap on the display outside its edit area steps the current value; a
                        // tap in the edit area opens the edit dialog instead.
                        if (!keyboardDisplay.displayEdit.contains(xM, yM)) {
                            keyboardDisplay.increaseValue(closeList)
                        }
                    }
                    if (keyboardDisplay.displayUp.contains(xM, yM)) {
                        keyboardDisplay.stepForward()
                    }
                    if (keyboardDisplay.displayOK.contains(xM, yM)) {
                        keyboardDisplay.confirm(closeList)
                    }
                    if (keyboardDisplay.displayEdit.contains(xM, yM)) {
                        keyboardDisplay.showEditDialog(activityContext, this, closeList)
                    }
                    if (keyboardDisplay.displayDown.contains(xM, yM)) {
                        keyboardDisplay.stepBackward()
                    }
                    if (keyboardDisplay.displayLeft.contains(xM, yM)) {
                        keyboardDisplay.stepBackward()
                    }
                    if (keyboardDisplay.displayRight.contains(xM, yM)) {
                        keyboardDisplay.stepForward()
                    }
                    // Enable volume mode
                    if (xM > scaled(185) && xM < scaled(235) && yM > scaledY(100) && yM < scaledY(180)) {
                        // Each knob zone is 50 units wide and 80 high around the knob's drawn
                        // centre, for example x 185..235 and y 100..180 around the first knob at
                        // (210, 140). A touch in a zone stores the knob id under this finger's id,
                        // along with the start point and current value, which handlePointerEvents
                        // then passes to adjustSetting.
                        AppUtils.log("Volume button start on $pointerId")
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 1
                        eventOldValue = Keyboard.keyAlpha.toFloat()
                    }
                    if (xM > scaled(245) && xM < scaled(295) && yM > scaledY(100) && yM < scaledY(180)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 2
                        eventOldValue = Keyboard.keyScalePressed
                    }
                    if (xM > scaled(185) && xM < scaled(235) && yM > scaledY(190) && yM < scaledY(270)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 3
                        eventOldValue = Keyboard.keyAlphaPressed.toFloat()
                    }
                    if (xM > scaled(245) && xM < scaled(295) && yM > scaledY(190) && yM < scaledY(270)) {
                        eventX = xM
                        eventY = yM
                        pointerKey[event.getPointerId(pointerId)] = 4
                        eventOldValue = Keyboard.keyScale
                    }
                }
                // Play notes on the board
                if (key > -1 && playback == 0) {
                    // While the display shows SPLIT1, the touched key becomes the split point
                    // instead of being played.
                    if (keyboardDisplay.mode == KeyboardDisplay.DisplayMode.SPLIT1) {
                        Keyboard.chordType = key
                        keyboardDisplay.setMode(KeyboardDisplay.DisplayMode.SPLIT2)
                        splitButton.setSelected(true)
                        invalidate()
                    } else {
                        playKey(false, key, therelativekey.second, yM, size)
                    }
                    // Start point for slide detection in handlePointerEvents.
                    lastX[event.getPointerId(pointerId)] = xM
                    lastY[event.getPointerId(pointerId)] = yM

                    if (Keyboard.autoCapitalize) {
                        pressKey(key)
                        invalidate()
                    }
                }
                // Checks whether this finger landed on the pitch bend wheel.
                applyPitchBend(xM, yM, event, pointerId)
            }

            // Detect all finger offs
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Lifting a finger always ends its knob drag.
                pointerKey[event.getPointerId(pointerId)] = 0
                AppUtils.log("Volume button end on $pointerId")

                // key is taken from the lifted finger's last position, so the released key is the
                // one under the finger at lift time.
                if (key > -1) {
                    // releaseKey2 always runs for a lifted key. releaseKey and the redraw run only
                    // when the animated keys are on, matching pressKey on the way down.
                    releaseKey2(key)
                    if (Keyboard.autoCapitalize) {
                        releaseKey(key)
                        invalidate()
                    }
                    // Clears the finger's stored position, ready for its id to be reused.
                    lastX[event.getPointerId(pointerId)] = 0
                    lastY[event.getPointerId(pointerId)] = 0
                }
                // Reset pitchbend
                if (event.getPointerId(pointerId) == pitchbendFinger) {
                    // When the wheel finger lifts, a thread walks the bend back to 1 in steps of
                    // 0.01 every 18 ms, retuning held keys at each step. From 0.85 this takes 15
                    // steps, about 270 ms. A new finger on the wheel sets pitchbendFinger and
                    // stops the thread.
                    pitchbendFinger = -1
                    object : Thread() {
                        override fun run() {
                            while (pitchbend > 1f && pitchbendFinger == -1) {
                                pitchbend -= 0.01f
                                try {
                                    Thread.sleep(18)
                                } catch (e: Exception) {
                                }

                                AppUtils.log("Pitchbend is: " + pitchbend)
                                // The range 0..Keyboard.keyCount + 1 is inclusive. keyStuck must hold
                                // at least Keyboard.keyCount + 2 entries; only keys with keyStuck > 0 are
                                // retuned.
                                for (kb in 0..Keyboard.keyCount + 1) {
                                    if (keyStuck[kb] > 0) {
                                        Keyboard.soundThread.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
                                        // Update pitch bend
                                        if (recorder[0].isRecording)
                                            recorder[0].recordPitchBend(kb, keyPitch[kb] * pitchbend)
                                    }
                                }
                            }
                            while (pitchbend < 1f && pitchbendFinger == -1) {
                                pitchbend += 0.01f
                                try {
                                    Thread.sleep(18)
                                } catch (e: Exception) {
                                }

                                AppUtils.log("Pitchbend is: " + pitchbend)
                                for (kb in 0..Keyboard.keyCount + 1) {
                                    if (keyStuck[kb] > 0) {
                                        Keyboard.soundThread.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
                                        if (recorder[0].isRecording)
                                            recorder[0].recordPitchBend(kb, keyPitch[kb] * pitchbend)
                                    }
                                }
                            }
                            // After the loops, unless a new finger has taken over, the bend is set
                            // to exactly 1, because repeated 0.01 float steps can stop just short
                            // of or past it.
                            if (pitchbendFinger != -1) return
                            pitchbend = 1f
                            for (kb in 0..Keyboard.keyCount + 1) {
                                if (keyStuck[kb] > 0) {
                                    Keyboard.soundThread.adjustPitch(kb, keyPitch[kb] * pitchbend + Keyboard.sessionKey)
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
        // Play time is updated on every touch event, whatever the action.
        Keyboard.updatePlayTime()
        return true
    }
}
