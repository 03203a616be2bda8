package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import app.util.AppUtils
import app.util.SlidePanel

/**
 * Custom keyboard view. The effect toggles below share one scheme: the sign of the effect level
 * marks it on or off, and the display mode shows which effect the arrows and display taps adjust.
 */
class KeyboardWidget : View {
	/**
	 * Companion state is shared by every KeyboardWidget instance, not kept per view.
	 */
	companion object {
		private var showHints = false
		private var hintsEnabled = false
		private var looping = false
		private var playbackPosition = 0
		private var glideOn = false
		private var lastMessage = ""
		private var keyCount = 50
	}

	lateinit var pitchbendButton : BitmapItem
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
	lateinit var startButton : BitmapItem
	lateinit var syncButton : BitmapItem
	lateinit var bassEnableButton : BitmapItem
	lateinit var repeatButton : BitmapItem
	lateinit var changeKeyboardButton : BitmapItem
	lateinit var demoButton : BitmapItem
	lateinit var settingsButton : BitmapItem
	lateinit var exitButton : BitmapItem
	lateinit var AchievementsButton : BitmapItem
	lateinit var closeList : ArrayList<Runnable>
	private var downX = 0
	private var lastCheckedChallenges = 0
	private var lastNumberPressed = 0
	private var whiteKeyCount = 0
	private var recentChange = 0
	private var lastNotePlayed = 0L
	private var countdownCanceled = false
	private var one = 0
	private var two = 0
	private var three = 0
	private var four = 0
	private var eventX = 0
	private var eventY = 0
	private var eventOldValue = 0f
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
	private var editHint: SlidePanel? = null
	private var demoInterrupted = false
	private var isAnimating = false
	private var backgroundBitmap: Bitmap? = null
	private var scale = 0f
	private var offset = 0
	lateinit var chart: ChartView
	private var recordingActive = false
	private var currentSample: Note? = null
	private var recordingButton: BitmapItem? = null
	lateinit var songProgress: ProgressBar
	lateinit var recorders: Array<Recorder>
	lateinit var parentView: View
	lateinit var keyboardDisplay: KeyboardDisplay

	lateinit var keyBitmap: Bitmap
	lateinit var keyBitmapPressed: Bitmap
	lateinit var backgroundImage: Bitmap
	lateinit var blackKeyBitmap: Bitmap
	lateinit var blackKeyBitmap2: Bitmap
	lateinit var blackKeyBigBitmap: Bitmap
	lateinit var blackKeyPressedBitmap: Bitmap
	lateinit var backgroundBitmap2: Bitmap
	lateinit var keyNames: Array<String>
	lateinit var keyNames2: Array<String>
	lateinit var keyNames3: Array<String>
	lateinit var knobBitmap: Bitmap
	lateinit var knobOffBitmap: Bitmap
	lateinit var knobHaloBitmap: Bitmap

	lateinit var activityContext: Context
	lateinit var keyPressed: IntArray
	lateinit var keyStuck: IntArray
	lateinit var instrumentButton : BitmapItem
	lateinit var accButton : BitmapItem
	lateinit var drumsButton : BitmapItem
	private var enabled = true
	private var paint = Paint()
	private var keyOverlap = 1.1f
	private val lastX = IntArray(101)
	private val lastY = IntArray(101)
	private val pointerKey = IntArray(101)
	private val mainHandler = Handler()
	private var updateInterval = 1000
	private val repeatHandler = Handler()
	private val delayHandler = Handler()
	private var selectedIndex = -1
	private var zoom = 1.0f
	private var lastKey = -1
	private var notes = ArrayList<Note>()
	/**
	 * These arrays are sized once, from keyCount at construction, with ten spare slots. With the
	 * default of 50 they hold 60 entries. Changing keyCount later does not resize them.
	 */
	private var keyPositions = FloatArray(keyCount + 10)
	private var keyCodes = IntArray(keyCount + 10)
	private var keyWidths = FloatArray(keyCount + 10)
	private var keyStates = IntArray(keyCount + 10)
	private var keyColors = IntArray(keyCount + 10)
	private var keyHeights = FloatArray(keyCount + 10)
	private var keyMatrix = Matrix()
	private val updater = Updater(this)

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	/**
	 * Stops playback if it is running. Otherwise it enters play mode and leaves the actual start
	 * to a display tap.
	 */
	private fun togglePlay() {
		// Without both storage permissions the tap is ignored and no button or mode changes.
		if (!AppUtils.hasPermissions(activityContext as Activity, "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
			return
		}
		if (playButton.isActive) {
			recorders[1].stop()
			// The screen may sleep again once playback has stopped.
			keepScreenOn = false
			playButton.isActive = false
			keyboardDisplay.mode = KeyboardDisplay.Mode.INSTRUMENT
			invalidate()
		} else {
			// Edit and play are exclusive, so starting playback switches edit off.
			editButton.isActive = false
			playButton.isActive = true
			keyboardDisplay.mode = KeyboardDisplay.Mode.PLAY
			if (showHints) {
				// The old hint is dismissed first so only one hint panel is shown at a time. The
				// other toggles follow the same pattern.
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"<b>Play recording:</b><br> Choose one of your recordings with the \u25b2 \u25bc arrows and then tap on the display to play it back!") as View,
						20, 8000L, SlidePanel.defaultStyle())
			}
		}
	}

	/**
	 * A tap while the effect is on but another mode is shown only brings the echo display back. A
	 * tap while echo is already shown turns the effect off.
	 */
	private fun toggleEcho() {
		if (EchoButton.isActive) {
			// Here the effect stays enabled; only the display switches back to echo.
			if (keyboardDisplay.mode != KeyboardDisplay.Mode.ECHO) {
				keyboardDisplay.mode = KeyboardDisplay.Mode.ECHO
				return
			}
			EchoButton.isActive = false
			keyboardDisplay.mode = KeyboardDisplay.Mode.INSTRUMENT
			// Negating keeps the strength for the next enable. For example, 3 becomes -3 on
			// disable and returns to 3 on enable.
			Keyboard.echoLevel = -Keyboard.echoLevel
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext, "Echo effect disabled.") as View,
						20, 4000L, SlidePanel.defaultStyle())
			}
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"<b>Echo effect:</b><br> Play the keyboard with echo! Use the \u25b2 \u25bc arrows to change the strength of the effect.") as View,
						20, 15000L, SlidePanel.defaultStyle())
			}
			EchoButton.isActive = true
			Keyboard.echoLevel = -Keyboard.echoLevel
			// Zero negates to zero, so a level that was never set starts at strength 1.
			if (Keyboard.echoLevel == 0) {
				Keyboard.echoLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.Mode.ECHO
		}
		invalidate()
	}

	/**
	 * Same three-state tap behaviour as toggleEcho, applied to rotoLevel and the ROTO mode.
	 */
	private fun toggleRoto() {
		if (rotoButton.isActive) {
			val panel: SlidePanel
			if (keyboardDisplay.mode == KeyboardDisplay.Mode.ROTO) {
				rotoButton.isActive = false
				Keyboard.rotoLevel = -Keyboard.rotoLevel
				keyboardDisplay.mode = KeyboardDisplay.Mode.INSTRUMENT
				invalidate()
				// The effect state is already updated at this point. With hints off, nothing is
				// left to do.
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext, "Rotation effect disabled.") as View,
						20, 4000L, SlidePanel.defaultStyle())
			} else {
				keyboardDisplay.mode = KeyboardDisplay.Mode.ROTO
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"Tap again to disable the rotation effect, or use the display to change it!") as View,
						20, 4000L, SlidePanel.defaultStyle())
			}
			editHint = panel
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"<b>Rotation effect:</b><br> All notes you play will gently vibrate in volume! Tap the display to choose a style. Use the \u25b2 \u25bc arrows to change the strength.") as View,
						20, 15000L, SlidePanel.defaultStyle())
			}
			// The sign flip restores the strength kept from the last disable. Zero is raised to 1
			// on the next line.
			Keyboard.rotoLevel = -Keyboard.rotoLevel
			if (Keyboard.rotoLevel == 0) {
				Keyboard.rotoLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.Mode.ROTO
			rotoButton.isActive = true
			invalidate()
		}
	}

	/**
	 * Same three-state tap behaviour as toggleEcho, applied to vibraLevel and the VIBRA mode.
	 */
	private fun toggleVibra() {
		if (VibraButton.isActive) {
			val panel: SlidePanel
			if (keyboardDisplay.mode == KeyboardDisplay.Mode.VIBRA) {
				VibraButton.isActive = false
				keyboardDisplay.mode = KeyboardDisplay.Mode.INSTRUMENT
				Keyboard.vibraLevel = -Keyboard.vibraLevel
				invalidate()
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext, "Vibration effect disabled.") as View,
						20, 4000L, SlidePanel.defaultStyle())
			} else {
				keyboardDisplay.mode = KeyboardDisplay.Mode.VIBRA
				if (!showHints) {
					return
				}
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				panel = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"Tap again to disable the vibration effect, or use the display to change it!") as View,
						20, 4000L, SlidePanel.defaultStyle())
			}
			editHint = panel
		} else {
			if (showHints) {
				if (editHint != null) {
					editHint!!.dismiss(activityContext as Activity)
				}
				editHint = SlidePanel(activityContext as Activity,
						Keyboard.makeHintView(activityContext,
								"<b>Vibration effect:</b><br> All notes you play will gently vibrate in pitch! Tap the display to choose a style. Use the \u25b2 \u25bc arrows to change the strength.") as View,
						20, 15000L, SlidePanel.defaultStyle())
			}
			VibraButton.isActive = true
			// The sign flip restores the strength kept from the last disable. Zero is raised to 1
			// so the effect is never enabled at strength 0.
			Keyboard.vibraLevel = -Keyboard.vibraLevel
			if (Keyboard.vibraLevel == 0) {
				Keyboard.vibraLevel = 1
			}
			keyboardDisplay.mode = KeyboardDisplay.Mode.VIBRA
			invalidate()
		}
	}
}
