package org.obvibex.keyboard

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import app.util.AppUtils
import app.util.Popup
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

// On-screen keyboard view: sets up the recorders, the display and the key label tables, lays out
// the keys for the selected keyboard type and plays recordings back on the keys.
class KeyboardWidget : View {
    //Associated widgets
    lateinit var chart: ChartsPanel
    lateinit var songProgress: ProgressBar
    lateinit var blackKeyBitmap2: Bitmap
    lateinit var knobBitmap: Bitmap
    lateinit var rotoButton: BitmapItem
    lateinit var helpButton: BitmapItem
    lateinit var AccentButton: BitmapItem
    lateinit var resetButton: BitmapItem
    lateinit var splitButton: BitmapItem
    lateinit var newsButton: BitmapItem
    lateinit var settingsButton: BitmapItem
    lateinit var keyboardDisplay: KeyboardDisplay
    lateinit var keyPressed: IntArray
    lateinit var keyStuck: IntArray
    lateinit var backgroundBitmap: Bitmap
    lateinit var appContext: Context

    /**
     * 101 entries, so indices 1..100 can be used directly.
     */
    private val lastX = IntArray(100 + 1)
    private val lastY = IntArray(100 + 1)

    lateinit var parentView: View

    private lateinit var recordingButton: BitmapItem
    // Per-key type, pitch and x position
    private var keyTypes: IntArray
    private var keyPitch: FloatArray
    private var keyX: FloatArray
    private var whiteKeyCount = 0
    private var samples: ArrayList<Note> = ArrayList()
    lateinit var closeList: ArrayList<Runnable>
    lateinit var recorders: Array<Recorder>

    private var onSoundRestart: Runnable? = null
    init {
        // Sized keyCount + 10 because layoutKeys writes keyX up to index Keyboard.keyCount + 2,
        // after clamping Keyboard.keyCount to keyCount. Index 0 is the start-offset key, so real
        // keys run from 1.
        keyTypes = IntArray(keyCount + 10)
        keyPitch = FloatArray(keyCount + 10)
        keyX = FloatArray(keyCount + 10)
    }




    /**
     * Must run before any other method touches the lateinit fields. Recorders survive a second
     * call, but the display, key arrays and name tables are rebuilt, and another refresh thread is
     * started.
     */
    fun initialize(chart_: ChartsPanel, context: Context, closeList_: ArrayList<Runnable>, songProgress_: ProgressBar, main: View, onSoundRestart_: Runnable) {
        // Initialize the closeList
        closeList = closeList_
        // Store the context
        this.appContext = context
        this.songProgress = songProgress_
        // Store the chart
        this.chart = chart_
        //And the function called on resume
        onSoundRestart = onSoundRestart_
        //This is just to measure the effect I make
        val preRecorderMemory = Runtime.getRuntime().totalMemory()
        // Create new recorders if none exist
        if (!this::recorders.isInitialized) {
            // Ten recorders are built once, taking values 100, 200 … 1000 from i * 100 + 100.
            recorders = Array(10) { i -> Recorder(context, Keyboard.soundThread, i * 100 + 100) }
        }
        // Assign Main View
        parentView = main
        // Initialize a player in the backing track with the soundThread and one of our recorders
        BackingTrack.setPlayers(Keyboard.soundThread, recorders[0])
        // Set the Drum style
        BackingTrack.setDrumStyle(BackingTrack.drumStyles[Keyboard.pitchShift])
        // Set the bass style
        BackingTrack.setBassStyle(BackingTrack.drumStyles[Keyboard.transposeSteps])
        // Reset the bass keys
        BackingTrack.setBassKeys(intArrayOf())
        // Adapt the volume
        BackingTrack.setVolume(Keyboard.keyScale, Keyboard.keyAlphaPressed)
        // Construct the display
        keyboardDisplay = KeyboardDisplay(this, recorders[0])
        keyboardDisplay.setCloseAction(Runnable { showSaveDialog() })
        // The samples are in the global store
        samples = Keyboard.chordItems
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
        // 24 octaves of 12 fill indices 0..287 of the 300 entries. The name index is octave * 12 +
        // position, so "A4" is at 57.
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
        val folder = File(path)
        if (!folder!!.exists()) {
            folder!!.mkdirs()
        }
        // Move old recordings into the recordings folder
        try {
            // Moves recording1..9.sav from the app files folder to R1..R9.sav. The result of
            // renameTo is not checked. An exception is only logged, so initialization goes on.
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
            val p: Popup = Popup(context, closeList_, "<b>Ready to record some songs?</b> I will help you around. If you got enough, press the blue help button to disable me!", "Thanks!")
            p.addImage(context, org.obvibex.keyboardpro.R.drawable.teacher, Keyboard.scale(17.0), Keyboard.scale(17.0))

        }
        // Start click refresh thread
        val thread: Thread = Thread(Runnable { refresh(this) })
        // Each call to initialize starts a new refresh thread.
        thread.start()
    }

    lateinit var keyNames: Array<String>
    lateinit var keyNames2: Array<String>
    lateinit var keyNames3: Array<String>


    // Plays the events queued by a recorder on the keys, then releases all keys
    fun playRecorder(recorder: Recorder) {
        // Runs on its own thread until recorder.playing turns false, then releases keys
        // 0..Keyboard.keyCount so none stay lit.
        Thread(Runnable {
            while (recorder.playing.get()) {
                try {
                    // The 100 ms timeout makes the loop recheck playing at least that often, so
                    // playback stops soon after the flag clears.
                    val timeStamp = recorder.playedQueue.poll(100, TimeUnit.MILLISECONDS)
                    if (timeStamp != null) {
                        // The key index is pitchBend + scrollSpeed, which undoes keyPitch = i -
                        // scrollSpeed. Pitch 12 with scrollSpeed 24 lights key 36. Only events on
                        // channels whose value mod 1000 is below 59 move keys.
                        if (timeStamp.action === SoundThread.EventType.PLAY && AppUtils.mod(timeStamp.channel, 1000) < 59) pressKey(timeStamp.pitchBend.toInt() + Keyboard.scrollSpeed)
                        if ((timeStamp.action === SoundThread.EventType.STOP || timeStamp.action === SoundThread.EventType.RELEASE) && AppUtils.mod(timeStamp.channel, 1000) < 59) {
                            // Recordings of version 7 or lower release every key on any stop or
                            // release. Newer ones release only the key that was named.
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
                // This runs on the worker thread, so it must use postInvalidate rather than
                // invalidate.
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
        if (event.getRepeatCount() == 0) {
            // Get the key
            val keyNo: Int = indexOfKeyCode(keyCode)
            // Trigger a key press event
            playKey(false, keyNo, false, Keyboard.chordInversion, 0f)
            // Press the key (graphics)
            pressKey(keyNo)
            // Invalidate (trigger an onDraw event)
            invalidate()
        }
        // Returns true even for repeats, so held keys are consumed and not passed on.
        return true
    }




    /**
     * Fills keyTypes, keyPitch and keyX for the mode in Keyboard.gold. It reads the view width, so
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
        if (Keyboard.gold == 1) {
            for (i in 1..keyCount) {
                // A key is black when i % 12 matches offset + 2, 4, 7, 9 or 11. With offset 0,
                // keys 2, 4, 7, 9 and 11 are black, which leaves 7 white keys in every 12.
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
            // Key 0 left of the first key is always drawn as type 2, one step below key 1.
            keyPitch[0] = (0 - Keyboard.scrollSpeed).toFloat()
        } else if (Keyboard.gold == 2) {
            // Take care of the startoffset
            keyTypes[0] = 0
            // This mode has five keys per 12 steps, at octave offsets 1, 3, 6, 8 and 10. With
            // scrollSpeed 24, start is 24 * 5 / 12 + 1 = 11.
            val start: Int = (Keyboard.scrollSpeed.toDouble() * 5.0 / 12.0).toInt() + 1
            for (i in 1..keyCount) {
                val step = i - start
                // Math.floor rounds negative steps down, so step -1 falls in octave -1 (index
                // -12), not 0. For example, step 7 gives 12 + 6 = pitch 18.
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
            val start: Int = Keyboard.scrollSpeed
            for (i in 1..keyCount) {
                val step = i - start
                // This mode has seven keys per octave, at offsets 3, 4.5, 6, 8, 10, 11 and 13 from
                // index. For example, step 8 gives 12 + 4.5 = 16.5.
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
        val leftMargin = if (Keyboard.soundsLoaded) width / 11 else 0
        // The keys share what is left after the margin. For example, width 1100 gives a 100 px
        // margin and 1000 px for keys. The division below is on Ints, so 1000 / 30 keys gives 33
        // px. whiteKeyCount must not be zero there.
        val leftMarginOffset = if (Keyboard.soundsLoaded) width - width / 11 else width
        // Keys are usually just drawn based on the screen width
        calculatedWidth = (leftMarginOffset / whiteKeyCount).toFloat()
        var keyOffset = leftMargin.toFloat()
        AppUtils.log("White key count is " + whiteKeyCount + " step is " + calculatedWidth)
        // The start is moved left by the same fraction the loop would add for the key before the
        // first, so the first visible key lines up with the margin.
        if (Keyboard.gold == 1) {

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
            // Per 12 keys the steps add up to exactly 7 widths: 2*0.67 + 2*0.33 + 0.75 + 0.25 +
            // 2*0.83 + 2*0.17 + 2*1 = 7. So each octave spans seven white keys, and the black keys
            // sit between them.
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
        } else if (Keyboard.gold == 2) {
            // Every key has the same width, and keyX[0] is not set in this mode.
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

    companion object {
        var showHints = true

        var playbackPosition: Int = 0
        /**
         * Upper limit for Keyboard.keyCount; layoutKeys clamps it to this value.
         */
        private var keyCount = 101


    }
}
