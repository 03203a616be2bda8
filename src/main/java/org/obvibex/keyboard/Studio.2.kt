/*
 * Shows a recorder's note events as views on a scrollable, zoomable timeline, grouped by channel.
 * rebuildEntities clears the current views and the undo stack, then walks recorder.events. It
 * pairs each PLAY with a later STOP on the same channel to get one entity per note, and gives
 * notes that never stopped a one-beat length. It then sizes the beat bars and layout, scrolls to
 * the highest pitch, and re-adds the play bar and drag handle. reset stops the recorder before
 * rebuilding.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import util.dpToPxInt
import util.zoom.ZoomView
import kotlin.math.max

class Studio : Activity() {
    var zoom = 1
    private var maxKey = 50
    private var baseOffset = -23
    private var gridSize = 26
    private var recorder: Recorder = Recorder(this, Keyboard.soundThread, 100)

    private var isReady: Boolean = false
    private var lastTime : Long = 0
    lateinit var playButton : ImageView
    private var isPlaying : Boolean = false
    private var timeLine : UndoStack = UndoStack()
    var groups : ArrayList<Group> = ArrayList()
    lateinit var zoomView: ZoomView
    lateinit var keyLayout: RelativeLayout
    lateinit var entityLayout: RelativeLayout
    lateinit var selectedGroup : Group
    private lateinit var dragButton : ImageView
    private var caption = ""
    lateinit var backButton : ImageView
    lateinit var playBalken : View
    lateinit var addButton : ImageView
    var selectedViews : HashSet<View> = HashSet()
    private var resolution : Int = 10000
    private var dragOffsetX : Float = 0.0f
    private var dragOffsetY : Float = 0.0f
    /**
     * Scales the usable screen width in keyWidth; 0.05 keeps 95% of it.
     */
    private var decayRate = 0.05

    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var baseY: Double = 0.0

    fun rebuildEntities() {
        selectedViews.clear()
        dragOffsetY = 0.0f
        dragOffsetX = 0.0f
        timeLine.clear2()
        val openList = ArrayList<Recorder.Event>()
        entityLayout.removeAllViews()
        var maxPitch = -1000f
        var maxTime = 0L
        // Example: screenWidth 1000, resolution 10000, timeSignature 120 gives 950 * 60000 / 10000
        // / 120 = 47.5.
        val keyWidth = (screenWidth * (1-decayRate)).toFloat().toDouble() * 60000.0 / resolution.toDouble() / recorder.timeSignature
        for (event in recorder.events) {
            if (event.action == SoundThread.JobType.PLAY) {
                //create a new active entity
                openList.add(event)
            } else if (event.action == SoundThread.JobType.STOP) {
                //find the entity it belongs to
                for (openEv in openList) {
                    // Matches the first still-open PLAY on this channel. The break after remove is
                    // needed because continuing to iterate openList after removing from it would
                    // throw ConcurrentModificationException.
                    if (openEv.channel == event.channel) {
                        if (openEv.pitchBend > maxPitch) {
                            maxPitch = openEv.pitchBend
                        }
                        if (event.time > maxTime) {
                            maxTime = event.time
                        }
                        // The length is STOP time minus PLAY time, and the group is channel /
                        // 1000, so channel 2005 maps to groups[2].
                        createEntity(openEv.time, event.time-openEv.time,openEv.pitchBend,groups[openEv.channel / 1000], false, null)
                        openList.remove(openEv)
                        break
                    }
                }
            }
        }
        AppUtils.log("${openList.size} events left.")
        // A PLAY with no matching STOP gets a width of 60000 / timeSignature, e.g. 500 at 120. Its
        // start time feeds maxTime.
        for (openEv in openList) {
            if (openEv.pitchBend > maxPitch) {
                maxPitch = openEv.pitchBend
            }
            if (openEv.time > maxTime) {
                maxTime = openEv.time
            }
            createEntity(openEv.time,(60000/recorder.timeSignature).toLong(),openEv.pitchBend,groups[openEv.channel / 1000], false) //insert beats wide entity
        }

        // bring the entities of the selected group to the front
        var s =  entityLayout.childCount-1
        // Walks children from the end because bringToFront moves a child to the last index.
        // Indexes below s stay put, so each child is visited once.
        while (s >= 0) {
            if (entityLayout.getChildAt(s).getTag(R.string.ViewType) == "E") {
                val viewGroup = entityLayout.getChildAt(s).getTag(R.string.ViewValue)
                if (viewGroup == groups.indexOf(selectedGroup)) entityLayout.getChildAt(s).bringToFront()
            }
            s--
        }

        //hack length of screen
        createBeatBars(max(timeToPosition(maxTime) + 2*keyWidth+screenWidth*2,3.0*screenWidth).toInt())

        // Gives pixels per pitch row, e.g. (1300 - 0) / 26 = 50.
        val yFactor : Double = (screenHeight.toDouble() - baseY) / gridSize

        // Example: maxKey 50, maxPitch 40 and yFactor 50 give (50 - 1 - 40) * 50 = 450. With no
        // events, maxPitch stays at -1000.
        var scrollHeight = ((maxKey - 1 - maxPitch).toDouble() * yFactor).toInt()
        AppUtils.log("Height for Scroll is $scrollHeight")
        // The scroll is posted so it runs after the pending layout.
        zoomView.post { zoomView.scrollTo(0, scrollHeight) }

        AppUtils.log("Scrolling to ${((maxKey - 1 - maxPitch).toDouble() * yFactor).toInt()}")

        // A fresh play bar is made on each rebuild, since removeAllViews dropped the old one. It
        // is hidden unless the recorder is playing.
        playBalken = LinearLayout(this)
        playBalken.setBackgroundColor(Color.rgb(255,255,255))
        playBalken.x = -30f*zoom
        if (!recorder.playing.get()) playBalken.visibility = View.GONE
        entityLayout.addView(playBalken, RelativeLayout.LayoutParams(dpToPxInt(2),RelativeLayout.LayoutParams.MATCH_PARENT))
        entityLayout.minimumWidth = (timeToPosition(maxTime)+2*screenWidth).toInt()
        refreshLayout()
        // The drag handle is built once and reused. It is removed before being re-added, so it has
        // a single parent.
        if (!::dragButton.isInitialized) {
            dragButton = ImageView(this)
            dragButton.setImageResource(R.drawable.studiodrag)
            dragButton.isClickable = true
            dragButton.setOnTouchListener { _, event -> handleDragTouch(event) }
        } else {
            entityLayout.removeView(dragButton)
        }
        AppUtils.log("Dragbutton parent is ${dragButton.parent} and entitylayout$entityLayout")

        entityLayout.addView(dragButton,dpToPxInt(40),dpToPxInt(40))
        dragButton.bringToFront()
        dragButton.visibility = View.GONE
        val layoutView: View = entityLayout
        // The listener removes itself so it fires only once. Its requestLayout on zoomView runs
        // after entityLayout has been laid out at its new size.
        layoutView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                zoomView.requestLayout()
            }
        })


    }

    /**
     * Stops all recorder playback before rebuilding, so the play bar starts hidden.
     */
    fun reset() {
        recorder.stopAll()
        rebuildEntities()
        caption = ""
    }

}
