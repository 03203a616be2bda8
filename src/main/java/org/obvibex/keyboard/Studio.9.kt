/*
 * Turns single-finger drags over a note grid into note entities, sounding the dragged pitch as it
 * goes. It also draws the grid's piano-key column. processTouch tracks a gesture through DOWN,
 * MOVE and UP. The gesture state it shares across these events is lastEditedEntity, lastSnapStep,
 * dragStartTick, dragOffset2 and eventIds. While the gesture is in progress, a preview entity is
 * removed and recreated on every event. Only the entity made on UP is pushed to the undo stack and
 * moves lastClickTime forward. createKeyboard clears and rebuilds both key layouts, with addKey
 * placing one row per note.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.SoundPlayer
import app.util.getStringRes
import app.util.zoom.ZoomView
import org.obvibex.keyboardpro.R
import kotlin.math.max

class Studio: Activity()
{

    lateinit var selectedGroup: Group
    lateinit var zoomView: ZoomView
    lateinit var keyLayout: RelativeLayout
    lateinit var keyBackgroundLayout: RelativeLayout
    lateinit var groupLayout: RelativeLayout
    lateinit var entityLayout: RelativeLayout
    lateinit var lastEditedEntity: View

    /**
     * Sound ids of the notes currently playing on instruments[0] and instruments[1]; each is muted
     * before it is replaced.
     */
    var eventIds = IntArray(2){0}
    var volume: Float = 1.0f
    /**
     * Receives one UndoEntry for each entity finished on ACTION_UP.
     */
    private var timeline: UndoStack = UndoStack()

    /**
     * Together with baseOffset, sets the key range; drags are clamped one key inside it, to
     * -22..49 with these values.
     */
    private var maxKey = 50
    private var baseOffset = -23

    private var baseY   = 0.0

    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Number of key rows that fit in the height screenHeight - baseY.
     */
    private var gridSize = 26
    /**
     * Fraction of screenWidth used for the key-label column in addKey.
     */
    private var decayRate = 0.05

    private var zoom = 1

    var fadeInMode: Int = 0

    private var playerState = Recorder(this, Keyboard.soundThread, 100)
    private var dragStartTick = 0L            // The first tick of an entity being dragged
    private var dragOffset = 0f
    /**
     * Horizontal origin of the current drag; the stop time is measured from here.
     */
    private var dragOffset2 = 0f
    /**
     * Note of the current drag, compared on MOVE so a tone restarts only when the pitch changes.
     */
    private var lastSnapStep = 0
    private var dragging: Boolean = false
    private var isReady = false
    private var busy = false
    private var barWidth = 0
    var actionCount = 0
    var startRawX = 0f

    var fadeInStrength = 50
    var cutoff = 50
    var groupLevel2 = 50
    var moveStep = 1
    /**
     * Tick that each new stop time is measured from; an entity finished on UP moves it by the
     * drag's length, never below 0.
     */
    private var lastClickTime = 0L
    var attack: Int = 50
    /**
     * When nonzero, stop times are passed through timeToPosition and then through pixelsToTicks
     * with this value.
     */
    var lastClickIndex = 0

    lateinit var play: ImageView
    lateinit var save: ImageView
    lateinit var export: View
    lateinit var undoButton: ImageView
    lateinit var undoDisabled: ImageView
    lateinit var redoButton: ImageView
    lateinit var redoDisabled: ImageView

    /**
     * Always returns true, including for a null event.
     */
    fun processTouch(motionEvent: MotionEvent?): Boolean { if(motionEvent == null) return true

        AppUtils.log("Touch: Pointer count" + motionEvent.pointerCount + " and multitouch " + dragging)
        AppUtils.log("Touch: Action: " + motionEvent.action)

        // Don't record multi-touch
        if(motionEvent.pointerCount > 1) { AppUtils.log("Touch: Got multitouch!!")

            // A second finger cancels the preview entity and silences both tones; the pointerCount
            // == 1 branch below is then skipped.
            if(::lastEditedEntity.isInitialized) { if(lastEditedEntity.parent != null) { (lastEditedEntity.parent as ViewGroup).removeView(lastEditedEntity)
                    SoundPlayer.mute(eventIds[0])
                    SoundPlayer.mute(eventIds[1])
                }
            }
        }

        if(motionEvent.pointerCount == 1) {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    AppUtils.log("Touch: Action DOWN")

                    // While playback runs, DOWN returns early, so no entity or tone starts.
                    if(!playerState.playing.get())
                    {
                        AppUtils.log("Playlock: Recorder not playing back. Creating entity.")
                    } else { AppUtils.log("Setting Play Lock to True"); return true }

                    if(busy) { handleTouch(motionEvent); return true }

                    // The note on DOWN is rounded but not clamped, unlike on MOVE and UP.
                    lastSnapStep = Math.round(rateFromY(motionEvent.y, false))

                    AppUtils.log("Event was at ${motionEvent.x}" + "of ${entityLayout.width} on scrollview of E")

                    // In right-to-left layouts x is mirrored, so ticks always grow from the
                    // timeline's logical start.
                    var x = motionEvent.x
                    if(CountryLookup.isRtl) x = entityLayout.width - x


                    dragStartTick = pixelsToTicks(x, moveStep);
                    dragOffset2 = x

                    var stopTime = lastClickTime
                    // Without lastClickIndex, the preview ends at lastClickTime, i.e. a
                    // zero-length drag.
                    if(lastClickIndex != 0) stopTime = pixelsToTicks(timeToPosition(lastClickTime), lastClickIndex)

                    // The false flag marks a preview that MOVE or UP will remove.
                    lastEditedEntity = createEntity(dragStartTick, stopTime, lastSnapStep.toFloat(), selectedGroup, false)

                    SoundPlayer.mute(eventIds[0])
                    SoundPlayer.mute(eventIds[1])
                    // Both instruments of the group sound the same pitch, offset by
                    // Keyboard.chatPosition.
                    eventIds[0] = Audio.Tune(lastSnapStep + Keyboard.chatPosition, 0, selectedGroup.instruments[0], 1, volume).play()
                    eventIds[1] = Audio.Tune(lastSnapStep + Keyboard.chatPosition, 0, selectedGroup.instruments[1], 1, volume).play()
                }
                MotionEvent.ACTION_MOVE -> {
                    if(!playerState.playing.get())
                    {
                        if(busy) {handleTouch(motionEvent); return true}

                            // The note is clamped to baseOffset+1..maxKey-1, the two rows addKey
                            // paints mid-gray.
                            var note = Math.round(rateFromY(motionEvent.y, false))
                            if (note < baseOffset+1) note = baseOffset+1
                            if (note > maxKey - 1) note = maxKey - 1

                            // Check if note changed
                            if (note != lastSnapStep) {
                                // Old tones are muted before new ones start, so only the current
                                // pitch sounds.
                                SoundPlayer.mute(eventIds[0])
                                SoundPlayer.mute(eventIds[1])
                                eventIds[0] = Audio.Tune(note + Keyboard.chatPosition, 0, selectedGroup.instruments[0], 1, volume).play()
                                eventIds[1] = Audio.Tune(note + Keyboard.chatPosition, 0, selectedGroup.instruments[1], 1, volume).play()
                            }

                            lastSnapStep = note

                            // Removing the previous preview before creating the next keeps a
                            // single preview attached.
                            if (::lastEditedEntity.isInitialized) if (lastEditedEntity.parent != null) (lastEditedEntity.parent as ViewGroup).removeView(lastEditedEntity)

                            var x = motionEvent.x
                            if(CountryLookup.isRtl) x = entityLayout.width - x

                            // If the drag would put the stop time below zero, dragOffset2 is
                            // shifted by the position of that overshoot, so later moves measure
                            // from the new origin.
                            if (lastClickTime + pixelsToTicks(x - dragOffset2) < 0) dragOffset2 += timeToPosition(lastClickTime + pixelsToTicks(x - dragOffset2))

                            val startX = dragStartTick
                            var stopX = 0L

                            // Stop time is lastClickTime plus the ticks spanned since dragOffset2.
                            if (lastClickIndex == 0) stopX = (lastClickTime + pixelsToTicks(x - dragOffset2)) else stopX = pixelsToTicks(timeToPosition(lastClickTime + pixelsToTicks(x - dragOffset2)), lastClickIndex)

                            lastEditedEntity = createEntity(startX, stopX, note.toFloat(), selectedGroup, false)

                        }

                    }
                MotionEvent.ACTION_UP -> {

                    if(playerState.playing.get())
                    {
                        AppUtils.log("On Play: Event x was ${motionEvent.x}")
                        var x = motionEvent.x
                        if(CountryLookup.isRtl) x = entityLayout.width - motionEvent.x
                        // During playback a tap calls play at the tapped tick, polls the playing
                        // flag for up to 3000 ms of uptime, then calls play again at the same
                        // tick.
                        play(pixelsToTicks(x, 0))

                        // Wait up to 3 seconds (3000ms) for the playback to stop
                        val initUptime = AppUtils.uptime()
                        while(playerState.playing.get() && ((AppUtils.uptime() - initUptime) < 3000)){ AppUtils.log("On Play: Waiting..") }

                        play(pixelsToTicks(x, 0))
                    } else {

                        AppUtils.log("Action UP")
                        if(busy) {
                            handleTouch(motionEvent)
                        } else {
                            if (::lastEditedEntity.isInitialized) if (lastEditedEntity.parent != null) (lastEditedEntity.parent as ViewGroup).removeView(lastEditedEntity)

                            // Unlike MOVE, the final note is not rounded and keeps its fractional
                            // value.
                            var note = rateFromY(motionEvent.y, false)

                            if(note < baseOffset+1) note = baseOffset.toFloat() + 1
                            if(note > maxKey-1) note = maxKey.toFloat() - 1

                            var x = motionEvent.x
                            if(CountryLookup.isRtl) x = entityLayout.width - motionEvent.x
                            var stopTime =     (lastClickTime + pixelsToTicks(x - dragOffset2))

                            if(lastClickIndex != 0) stopTime = pixelsToTicks(timeToPosition((lastClickTime + pixelsToTicks(x - dragOffset2))), lastClickIndex)

                            // The true flag makes this the lasting entity, which is also recorded
                            // for undo.
                            val view = createEntity(dragStartTick, stopTime, note, selectedGroup, true)
                            timeline.push(UndoEntry(timeline.nextIndex(), dragStartTick, stopTime, note, view))

                            // For example, lastClickTime 100 and a drag worth -150 ticks gives 0,
                            // not -50.
                            lastClickTime = max(0L, lastClickTime + (pixelsToTicks(x - dragOffset2)))

                            SoundPlayer.mute(eventIds[0])
                            SoundPlayer.mute(eventIds[1])
                        }

                        // endDrag runs after both the busy and normal UP paths.
                        endDrag()
                    }
                }
                else           ->
                {

                }
            }
        }

        // Any single-finger UP clears isReady, whichever branch handled it.
        if(motionEvent.pointerCount == 1 && motionEvent.action == MotionEvent.ACTION_UP) isReady = false
        return true
    }

    // Rebuilds the keys from baseOffset to maxKey.
    fun createKeyboard(screenWidth: Int) { if(::keyLayout.isInitialized) { keyLayout.removeAllViews(); keyBackgroundLayout.removeAllViews() } else { keyLayout = RelativeLayout(this); keyBackgroundLayout = RelativeLayout(this) }
        // Inclusive range, so 74 keys for baseOffset -23 and maxKey 50.
        for (i in baseOffset..maxKey) addKey(i)

        keyLayout.minimumWidth = screenWidth
        keyBackgroundLayout.minimumWidth = screenWidth
    }

    /**
     * Adds a full-width stripe to keyBackgroundLayout and a labelled key to keyLayout, both in the
     * same row.
     */
    fun addKey(note: Int) {

        // For example, screenWidth 1080 and decayRate 0.05 give a 51 px label column.
        var xStart = screenWidth * decayRate - 3



        // A Double, so row heights below keep fractions until toInt truncates them.
        var height = screenHeight - baseY

        var topColor = Color.rgb(255, 255, 255)
        var bottomColor = Color.rgb(100, 100, 100)

        // (note + 119) % 12 puts C at 0 for note 1; classes 1, 3, 6, 8 and 10 are the sharps and
        // get dark colors.
        when (((note + 120 - 1) % 12))
        {
            1,3,6,8,10 -> { topColor = Color.rgb(100, 100, 100); bottomColor = Color.rgb(50, 50, 50) }
        }

        var keyText = ""
        when (((note + 120 - 1) % 12))
        {

            // The 120 offset keeps the dividend non-negative, so the octave rounds down for notes
            // below zero too. For example, note 1 is labelled "C2" and note 13 is labelled "C3".
            0  -> keyText = "C"  + (1 + (note + 120) / 12 - 10 + 1)
            2  -> keyText = "D"  + (1 + (note + 120) / 12 - 10 + 1)
            4  -> keyText = "E"  + (1 + (note + 120) / 12 - 10 + 1)
            5  -> keyText = "F"  + (1 + (note + 120) / 12 - 10 + 1)
            7  -> keyText = "G"  + (1 + (note + 120) / 12 - 10 + 1)
            9  -> keyText = "A"  + (1 + (note + 120) / 12 - 10 + 1)
            11 -> keyText = getStringRes(R.string.NoteB) + (1 + (note + 120) / 12 - 10 + 1)

        }

        var v = View(this)
        // The two rows at the clamp limits used by processTouch are painted mid-gray.
        if (note == baseOffset + 1 || note == maxKey - 1) {
            v.setBackgroundColor(
                    Color.argb(
                            255,
                            130,
                            130,
                            130
                    )
            )
        } else {
            v.setBackgroundColor(bottomColor)
        }

        // The stripe starts just right of the label column, scaled by zoom.
        v.x = zoom.toFloat() * xStart.toFloat() + 3
        // Row 0 is note maxKey-1, so higher notes sit higher; note maxKey lands one row above the
        // top.
        v.y = (maxKey - 1 - note).toFloat() * (height / gridSize).toFloat()
        keyBackgroundLayout.addView(
                v,
                RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (height / gridSize).toInt() + 1
                )
        )

        v = LinearLayout(this)
        v.setBackgroundColor(topColor)
        v.setX(0f)
        v.setY((maxKey - 1 - note).toFloat() * (height / gridSize).toFloat())
        val tv: TextView = Keyboard.createTextView(this, keyText)
        // With height 1300 and gridSize 26, rows are 50 px: stripe 51 px, key 48 px, text 45 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / gridSize * 0.90).toFloat())
        tv.setGravity(Gravity.CENTER)
        v.addView(
            tv,
            LinearLayout.LayoutParams(
                (xStart).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // The key has the label column's width and is 2 px shorter than its row.
        keyLayout.addView(
            v,
            RelativeLayout.LayoutParams(
                (xStart).toInt(),
                (height / gridSize).toInt() - 2
            )
        )

        v.isClickable = true
        // Each key gets its own listener bound to its note.
        v.setOnTouchListener(StudioTouchListener2(this, note))

    }
}
