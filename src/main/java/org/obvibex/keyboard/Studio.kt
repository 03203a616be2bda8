package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.Config
import app.util.Popup
import app.util.fillDollarTemplate
import app.util.getStringRes
import app.util.log
import app.util.view.ZoomView
import org.obvibex.keyboardpro.R

class Studio : Activity() {
    lateinit var selectedGroup: Group
    private val self = this

    private var resolution = 10000
    private var maxKey = 50
    private var baseOffset = -23
    private var gridSize = 26
    private var dragFactor = (1.0 / 15)
    private var baseX = 0.0
    private var decayRate = 0.05
    private var caption = ""

    lateinit var backButton: ImageView
    lateinit var recordButton: ImageView
    lateinit var stopButton: ImageView
    lateinit var undoButton: ImageView
    lateinit var menuButton: ImageView
    private lateinit var handButton: ImageView
    private lateinit var dragButton: ImageView
    private lateinit var multiselectButton: ImageView
    private lateinit var multiselect2: ImageView

    private val pendingActions = ArrayList<Runnable>()

    private var history = ArrayList<String>()
    private var historyIndex = 0
    private var tag = ""
    lateinit var progressBar: View
    private var eventIds = intArrayOf(0, 0)
    private var zoom = 1

    lateinit var zoomView: ZoomView
    lateinit var groupLayout: RelativeLayout
    lateinit var keyBackgroundLayout: RelativeLayout
    lateinit var keyLayout: RelativeLayout
    lateinit var entityLayout: RelativeLayout
    lateinit var beatBarLayout: RelativeLayout
    lateinit var groupPanel: View
    lateinit var groupName: TextView
    lateinit var groupImages: Array<ImageView>
    lateinit var lastEditedEntity: View
    lateinit var playLine: View

    private var player = Recorder(this, Keyboard.soundThread, 100)
    private var touchDownTime = 0L

    private val fadeOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.Fast),
        getStringRes(R.string.Slow),
        getStringRes(R.string.Voice)
    )

    private val speedOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.Fast),
        getStringRes(R.string.Slow),
        getStringRes(R.string.Extreme),
        getStringRes(R.string.Voice)
    )

    private val enabledOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.On),
    )

    private val echoOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.On),
    )

    private var volume = 1.0f
    private var barWidth = 0
    private var actionCount = 0
    private var echoMode = 0
    private var cutoff = 50
    private var groupLevel2 = 50
    private var attack = 50
    private var fadeInMode = 0
    private var fadeInStrength = 50

    private var dirty = false

    private val rangeOptions = arrayOf(
        getStringRes(R.string.everywhere),
        getStringRes(R.string.fullbeats),
        getStringRes(R.string.halfbeats),
        getStringRes(R.string.quarterbeats)
    )

    private val lengthOptions = arrayOf(
        getStringRes(R.string.AnyLength),
        getStringRes(R.string.fullbeats),
        getStringRes(R.string.halfbeats),
        getStringRes(R.string.quarterbeats)
    )

    private var moveStep = 1
    private var timeline = UndoStack()
    private var groups = ArrayList<Group>()

    private var selectedViews = HashSet<View>()
    private var dragOffsetX = 0.0f
    private var dragOffsetY = 0.0f
    private var lastTime = 0L
    private var lastSnapStep = 0
    private var copiedViews = ArrayList<View>()
    private var instrumentPairs = ArrayList<Array<Recorder.Event>>()


    // Converts a y position into a tone index counted down from the highest key.
    private fun rateFromY(y: Float, decimal: Boolean): Float {
        // Height of one key row. For example, screenHeight 2600, baseY 0 and gridSize 26 give 100
        // pixels per row.
        val height = (screenHeight - baseY) / gridSize
        var tone = y / height
        if (!decimal) {
            // Truncation drops the fraction, so y 250 gives row 2 rather than 2.5. Positions above
            // baseY give negative rows, which also truncate toward zero.
            tone = tone.toInt().toDouble()
        }
        log("Layout: Raw Tone was $tone on $y with height $height")
        // Rows count down from the top, so with maxKey 50, row 2 becomes tone 47 and row 0 becomes
        // tone 49.
        tone = (maxKey - 1) - tone
        log("Found Rate ${tone.toFloat()} on y $y")
        return tone.toFloat()
    }


    fun updateGroups() {
        groups.clear()

        log("Updating: Creating Groups")

        for (inst in player.events) {
            if (inst.action == Playback.EventType.PLAY) {

                // Each block of 1000 channels is one group, numbered from 1. Channel 2500 gives
                // group 3.
                var groupNr = (inst.channel / 1000) + 1
                if (groupNr > groups.size) {
                    log("Updating: Creating Group $groupNr")
                    var gg = groups.size
                    // Fills every missing group up to groupNr, so groups[groupNr - 1] exists
                    // afterwards. Any gap groups also take this event's instruments and settings.
                    while (gg <= groupNr - 1) {
                        groups.add(
                            Group(
                                getStringRes(R.string.Group) + " " + (gg + 1),
                                arrayOf(
                                    inst.note1,
                                    inst.note2
                                ),
                                Group.colorAt(gg),
                                1.0f,
                                inst.sustain1, inst.value1,
                                inst.sustain2, inst.value2,
                                inst.param1, inst.value3,
                                inst.param2, inst.value4
                            )
                        )
                        log("Creating Group $gg with ${inst.note1.name} and ${inst.note2.name}")
                        gg++
                    }
                } else {
                    log("Updating Group $groupNr: Instrument1 to ${inst.note1.name} and ${inst.note2.name}")
                    // A later PLAY event for an existing group overwrites its instruments and
                    // effect settings, so the last event for a group decides its values.
                    with(groups[groupNr - 1]) {
                        instruments[0] = inst.note1
                        instruments[1] = inst.note2
                        volume = inst.velocity.toFloat()

                        echoMode = inst.param1
                        echoStrength = inst.value3

                        vibraMode = inst.sustain2
                        vibraStrength = inst.value2

                        rotoMode = inst.sustain1
                        rotoStrength = inst.value1

                        fadeMode = inst.param2
                        fadeStrength = inst.value4
                        log("Updating Fademode for $name to ${inst.param2}")
                    }
                }
            }
        }

        // Without any PLAY event this adds one default group, so groups[0] below always exists.
        if (groups.size == 0) {
            groups.add(
                Group(
                    "",
                    arrayOf(Instruments.findById(Instruments.ePianoIndex), Instruments.instruments[0]),
                    Group.colorAt(0),
                    1.0f, 0, 50, 0, 50, 0, 50, 0, 50
                )
            )
        }
        selectedGroup = groups[0]

        // Copies the first group's settings into the activity fields that the getters below
        // return.
        volume = selectedGroup.volume
        barWidth = selectedGroup.rotoMode
        cutoff = selectedGroup.rotoStrength
        actionCount = selectedGroup.vibraMode
        groupLevel2 = selectedGroup.vibraStrength
        echoMode = selectedGroup.echoMode
        attack = selectedGroup.echoStrength
        fadeInMode = selectedGroup.fadeMode
        fadeInStrength = selectedGroup.fadeStrength
    }

    fun Select(entity: View) {
        log("Select: Entitylayout Width is ${entityLayout.width}")

        // Tapping a selected view deselects it. Tapping an unselected one adds it.
        if (selectedViews.contains(entity)) {
            selectedViews.remove(entity)
            // The ViewValue tag holds the group index as an Int, and it picks the view's normal
            // color back.
            entity.setBackgroundColor(Group.colorAt(entity.getTag(R.string.ViewValue) as Int))
            // The hand button stays visible while copied views are pending, even with nothing
            // selected.
            if (selectedViews.size == 0 && copiedViews.size == 0) {
                handButton.visibility = View.GONE
                dragButton.visibility = View.GONE
            }
        } else {
            // The first view of a new selection starts the maximum offsets again from zero.
            if (selectedViews.size == 0) {
                dragOffsetX = 0f
                dragOffsetY = 0f
            }
            if (Config.leftToRight) {
                if (entity.x > dragOffsetX) dragOffsetX = entity.x
            } else {
                // In right-to-left layout the offset is the distance from the right edge of
                // entityLayout, not x.
                if (entityLayout.width - entity.x > dragOffsetX) dragOffsetX =
                    entityLayout.width - entity.x
            }
            if (entity.y > dragOffsetY) dragOffsetY = entity.y
            selectedViews.add(entity)
            // White marks a selected view until it is deselected or the selection is cleared.
            entity.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF))

            if (selectedViews.size == 1) {
                handButton.visibility = View.VISIBLE
            }
        }
    }

    private var startRawX = 0.0f
    private var startRawY = 0.0f
    private var pivot = 0.0f

    private var startViewX = 0.0f
    private var dragging = false

    fun clearSelection() {
        // Restores each view's group color before the set is emptied.
        for (view in selectedViews) {
            view.setBackgroundColor(Group.colorAt(view.getTag(R.string.ViewValue) as Int))
        }
        selectedViews.clear()
        if (copiedViews.size == 0) {
            handButton.visibility = View.GONE
        }
        dragButton.visibility = View.GONE
    }


    fun confirmDelete() {
        // Delete runs StudioSaveTask and Cancel runs EmptyRunnable. The caption is filled into the
        // prompt text.
        Popup(
            this,
            pendingActions,
            getStringRes(R.string.ReallyDeleteXX).fillDollarTemplate("$caption"),
            getStringRes(R.string.Delete),
            StudioSaveTask(this),
            getStringRes(R.string.Cancel),
            EmptyRunnable
        ).addImage(this, R.drawable.icondelete, 60, 60)
    }

    lateinit var playButton: ImageView

    private var dragOffset = 0.0f
    private var dragOffset2 = 0.0f
    private var rowMargin = 0.0f;
    private var screenWidth = 0
    private var screenHeight = 0


    private var baseY = 0.0
    private var startRawX2 = 0.0f

    private var isReady = false
    private var isPlaying = false
    private var busy = false
    private var moved = false

    /**
     * Returns echoMode, which updateGroups copies from the selected group's echoMode.
     */
    fun getMinPitch(): Int {
        return echoMode
    }

    /**
     * Returns fadeInMode, copied from the selected group's fadeMode.
     */
    fun getMaxPitch(): Int {
        return fadeInMode
    }

    /**
     * Returns cutoff, copied from the selected group's rotoStrength.
     */
    fun getFadeMin(): Int {
        return cutoff
    }

    /**
     * Returns groupLevel2, copied from the selected group's vibraStrength.
     */
    fun getPitchMin(): Int {
        return groupLevel2
    }

    /**
     * Returns attack, copied from the selected group's echoStrength.
     */
    fun getPitchMax(): Int {
        return attack
    }

    /**
     * Returns fadeInStrength, copied from the selected group's fadeStrength.
     */
    fun getLengthMax(): Int {
        return fadeInStrength
    }

    fun getRangeOptions(): Array<String> {
        return rangeOptions
    }

    fun getLengthOptions(): Array<String> {
        return lengthOptions
    }

    fun getQuantize(): Int {
        return moveStep
    }

    /**
     * Returns timeline, the UndoStack this activity holds.
     */
    fun getClipboard(): UndoStack {
        return timeline
    }


    fun getGroups(): ArrayList<Group> {
        return groups
    }

    fun getSelectedViews(): HashSet<View> {
        return selectedViews
    }

    /**
     * Largest x among the selected views, measured from the right edge in right-to-left layout.
     */
    fun getMaxSelectedX(): Float {
        return dragOffsetX
    }

    fun getMaxSelectedY(): Float {
        return dragOffsetY
    }

    fun getPendingViews(): ArrayList<View> {
        return copiedViews
    }

    fun getInstrumentPairs(): ArrayList<Array<Recorder.Event>> {
        return instrumentPairs
    }

    fun noOp() {
    }

}
