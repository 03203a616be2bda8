/*
 * Edits a song as note views on a zoomable timeline. Each note is a PLAY event and a later STOP
 * event in player.events, a list kept sorted by time, and it is drawn as a view in entityLayout
 * whose x comes from timeToPosition and whose y comes from its key row. The thousands of an
 * event's channel give its group index and the rest encodes the note, so updateGroups,
 * rebuildEntities, findEvents and moveSelectionToGroup all decode channels the same way. Touches
 * create notes (processTouch), select them with a rectangle (handleTouch) or drag them
 * (onEntityTouch), and each change is pushed to UndoHistory as a list of UndoEvent. updateGroups
 * must run before buildLayout, which must create zoomView and the undo icons before
 * rebuildEntities uses them.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.util.AppUtils
import app.util.AutoFitTextView
import app.util.CountryLookup
import app.util.Popup
import app.util.PopupMenu
import app.util.SlidePanel
import app.util.SoundPlayer
import app.util.ZoomView
import app.util.ResourcesKt.dpToPx
import app.util.ResourcesKt.dpToPxInt
import app.util.AppUtils.fillTemplate1
import app.util.ResourcesKt.getStringRes
import app.util.AppUtils.log
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.obvibex.keyboardpro.R


/**
 * The editor screen: note entities of instrument groups placed on a timeline, with a button bar
 * and a zoomable key, beat and note editor.
 */
class Studio : Activity() {
    /**
     * Assigned only by updateGroups and highlightGroup. buildLayout and the effects dialog read
     * it, so updateGroups has to run first, as onCreate does.
     */
    lateinit var selectedGroup: Group
    /**
     * A reference to this activity, handed to Popup constructors and listeners in onBackPressed
     * and onCreate.
     */
    private val self = this

    /**
     * Ticks per width of the note area: timeToPosition divides a time by it and scales by
     * screenWidth * (1 - decayRate). For example, with resolution 10000, screenWidth 1000 and
     * decayRate 0.05, 1000 ticks map to 95 px. buildLayout doubles it on a change to landscape and
     * halves it on a change to portrait.
     */
    private var resolution = 10000
    /**
     * Highest key index. Rows are counted down from maxKey - 1 at the top, so with 50 the top row
     * holds note 49. createKeyboard builds keys from baseOffset up to maxKey.
     */
    private var maxKey = 50
    /**
     * Lowest key index. createEntity also subtracts it when it builds the channel, so with -23 a
     * note 0 in the first group gets channel 23.
     */
    private var baseOffset = -23
    /**
     * Number of key rows in the visible editor height, so one row is (screenHeight - baseY) /
     * gridSize pixels. buildLayout halves it on a change to landscape and doubles it on a change
     * to portrait, using integer division.
     */
    private var gridSize = 26
    /**
     * Fraction of screenWidth used for pixelScale and baseY in buildLayout; a 1200 px wide
     * landscape screen gives 80 px.
     */
    private var dragFactor = (1.0 / 15)
    private var baseX = 0.0
    /**
     * Fraction of screenWidth taken by the key label column at the left. The note area is the
     * remaining (1 - decayRate) share, and every conversion between ticks and pixels uses that
     * share.
     */
    private var decayRate = 0.05
    /**
     * Name of the current recording. It stays empty until saveRecording stores a name, and it
     * fills the save, delete and exit dialogs.
     */
    var caption = ""

    lateinit var backButton: ImageView
    lateinit var recordButton: ImageView
    lateinit var stopButton: ImageView
    lateinit var menuButton: ImageView
    /**
     * Made by buildLayout at the top left of the note area. It is shown while there is a selection
     * or there are copied views.
     */
    lateinit var handButton: ImageView
    /**
     * Lives inside entityLayout rather than StudioLayout, so it scrolls and zooms with the notes.
     * rebuildEntities creates it once, and handleTouch places it next to a finished selection.
     */
    lateinit var dragButton: ImageView
    /**
     * multiselectButton and multiselect2 share one spot, and buildLayout shows only one of them,
     * chosen by busy.
     */
    lateinit var multiselectButton: ImageView
    lateinit var multiselect2: ImageView

    /**
     * Passed to every Popup and PopupMenu built here. While it is not empty, onBackPressed runs
     * its last entry instead of leaving the screen.
     */
    val pendingActions = ArrayList<Runnable>()

    /**
     * Names of saved recordings. loadSong and saveRecording reload it from
     * Keyboard.listRecordings, setSongFiles replaces it and getSavedNames returns it.
     */
    private var history = ArrayList<String>()
    private var historyIndex = 0
    var tag = ""
    lateinit var progressBar: View
    /**
     * Sound ids of the two preview tones, one for each of the selected group's two instruments.
     */
    var eventIds = intArrayOf(0, 0)
    /**
     * Set in onCreate to 1, or to -1 for right-to-left layouts. It is a sign, not a scale: x
     * positions multiplied by it are mirrored, so an entity at 95 px gets x -95 in a right-to-left
     * layout.
     */
    var zoom = 1

    lateinit var zoomView: ZoomView
    /**
     * groupLayout holds the four editor layers in drawing order: key backgrounds, beat bars,
     * entities and key labels. zoomView pans and zooms it as a whole.
     */
    lateinit var groupLayout: RelativeLayout
    lateinit var keyBackgroundLayout: RelativeLayout
    lateinit var keyLayout: RelativeLayout
    /**
     * Holds the entity views, tagged "E", plus the playhead and dragButton.
     */
    lateinit var entityLayout: RelativeLayout
    lateinit var beatBarLayout: RelativeLayout
    lateinit var groupPanel: View
    lateinit var groupName: TextView
    lateinit var groupImages: Array<ImageView>
    /**
     * Preview entity built while a new note is being dragged out in processTouch. Each move
     * removes it and creates a new one, and only ACTION_UP adds events to the player.
     */
    lateinit var lastEditedEntity: View
    lateinit var multiselectLayout: View
    /**
     * Playhead bar that rebuildEntities recreates as a 2 dp full-height view in entityLayout. play
     * shows it, and on stop moves it back off-screen and hides it.
     */
    lateinit var playBalken: View

    // Playback model holding the timeline events.
    var player = Recorder(this, Keyboard.soundThread, 100)
        private set
    private var touchDownTime = 0L

    /**
     * Labels for the rotation row in showEffectsDialog, indexed by barWidth; the dialog clamps
     * barWidth into 0..3 before the lookup.
     */
    val fadeOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.Fast),
        getStringRes(R.string.Slow),
        getStringRes(R.string.Voice)
    )

    /**
     * Labels for the vibration row, indexed by actionCount, which the dialog clamps into 0..4.
     */
    val speedOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.Fast),
        getStringRes(R.string.Slow),
        getStringRes(R.string.Extreme),
        getStringRes(R.string.Voice)
    )

    /**
     * Labels for the fade-in row, indexed by fadeInMode, which the dialog clamps into 0..1.
     */
    val enabledOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.On),
    )

    /**
     * Labels for the echo row, indexed by echoMode, which the dialog clamps into 0..1.
     */
    val echoOptions = arrayOf(
        getStringRes(R.string.Off),
        getStringRes(R.string.On),
    )

    /**
     * Effect settings shared by the whole editor. updateGroups, highlightGroup and restoreEntity
     * copy them in, and createEntity writes them into each new event. The pairs run as follows:
     * barWidth goes to sustain1 and Group.rotoMode, cutoff to value1 and rotoStrength, actionCount
     * to sustain2 and vibraMode, and groupLevel2 to value2 and vibraStrength. echoMode goes to
     * param1, attack to value3 and echoStrength, fadeInMode to param2 and fadeMode, fadeInStrength
     * to value4 and fadeStrength, and volume to the velocity.
     */
    var volume = 1.0f
    var barWidth = 0
    var actionCount = 0
    var echoMode = 0
    var cutoff = 50
    var groupLevel2 = 50
    var attack = 50
    var fadeInMode = 0
    var fadeInStrength = 50

    /**
     * Set by createEntity and deleteView, and cleared after a save and at the end of onCreate.
     * When it is set, onBackPressed asks whether to save before leaving.
     */
    private var dirty = false

    /**
     * Labels for the start snap setting, indexed by moveStep. Indexes 1 to 3 are the beat division
     * codes that pixelsToTicks takes, and 0 means no snapping.
     */
    private val rangeOptions = arrayOf(
        getStringRes(R.string.everywhere),
        getStringRes(R.string.fullbeats),
        getStringRes(R.string.halfbeats),
        getStringRes(R.string.quarterbeats)
    )

    /**
     * Labels for the note length setting, indexed by lastClickIndex, with the same meaning of 0 to
     * 3 as rangeOptions.
     */
    private val lengthOptions = arrayOf(
        getStringRes(R.string.AnyLength),
        getStringRes(R.string.fullbeats),
        getStringRes(R.string.halfbeats),
        getStringRes(R.string.quarterbeats)
    )

    /**
     * Beat division code for note starts and for dragging; processTouch and onEntityTouch pass it
     * to pixelsToTicks.
     */
    var moveStep = 1
    /**
     * Every rebuildEntities call clears it, so rebuilding the views also empties undo and redo.
     */
    private var timeline = UndoHistory()
    /**
     * groups[i] owns the channels from 1000 * i upward, and entity views store i in their
     * ViewValue tag.
     */
    var groups = ArrayList<Group>()

    // Handling of multiple entities: selection, copy and paste.
    /**
     * When not empty, the apply buttons target these views instead of selectedGroup.
     */
    var selectedViews = HashSet<View>()
    /**
     * Largest x and largest y among the selected entities, used to place dragButton just past the
     * selection. In right-to-left layouts x is measured from the right edge of entityLayout.
     * Select raises them, and handleTouch and rebuildEntities reset them to 0.
     */
    private var dragOffsetX = 0.0f
    private var dragOffsetY = 0.0f
    private var lastTime = 0L
    /**
     * Note index of the last preview tone; a new tone plays only when the snapped note differs
     * from it.
     */
    private var lastSnapStep = 0
    /**
     * While it is not empty, the hand button stays visible even with no selection. getPendingViews
     * returns it.
     */
    private var copiedViews = ArrayList<View>()
    private var instrumentPairs = ArrayList<Array<Recorder.Event?>>()


    // Converts a y position into a tone index counted down from the highest key.
    fun rateFromY(y: Float, decimal: Boolean): Float {
        // Row height in pixels. The same formula sizes rows in createEntity, addKey and
        // rebuildEntities, so positions and notes convert consistently.
        val height = (screenHeight - baseY) / gridSize
        var tone = y / height
        if (!decimal) {
            tone = tone.toInt().toDouble()
        }
        log("Layout: Raw Tone was $tone on $y with height $height")
        // For example, with rows of 20 px, maxKey 50 and y 45, tone is 2.25. Without decimal it is
        // cut to 2 and the result is 47; with decimal the result is 46.75.
        tone = (maxKey - 1) - tone
        log("Found Rate ${tone.toFloat()} on y $y")
        return tone.toFloat()
    }


    /**
     * Rebuilds groups from the PLAY events, where channel / 1000 + 1 is the group number. The
     * first PLAY of a group beyond the current list creates all missing groups up to it, each
     * taking that event's instruments and effect values with volume 1.0. A later PLAY of an
     * existing group overwrites its instruments, volume and effects, so the last PLAY of each
     * group wins. For example, channel 2045 with one group present creates groups 2 and 3 from the
     * same event.
     */
    fun updateGroups() {
        groups.clear()

        log("Updating: Creating Groups")

        for (inst in player.events) {
            if (inst.action == SoundThread.JobType.PLAY) {

                var groupNr = (inst.channel / 1000) + 1
                if (groupNr > groups.size) {
                    log("Updating: Creating Group $groupNr")
                    var gg = groups.size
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

        // Without any PLAY event there is one group with an empty name, holding the ePiano and the
        // first instrument, with every mode 0 and every strength 50.
        if (groups.size == 0) {
            groups.add(
                Group(
                    "",
                    arrayOf(Instruments.instruments[Instruments.ePianoIndex], Instruments.instruments[0]),
                    Group.colorAt(0),
                    1.0f, 0, 50, 0, 50, 0, 50, 0, 50
                )
            )
        }
        // The first group is always selected afterwards, and its settings become the shared effect
        // fields.
        selectedGroup = groups[0]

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

    /**
     * Toggles one entity in selectedViews. Removing it restores its group colour and hides the
     * hand and drag buttons once neither selected nor copied views remain. Adding it paints it
     * white and widens dragOffsetX and dragOffsetY to cover it.
     */
    fun Select(entity: View) {
        log("Select: Entitylayout Width is ${entityLayout.width}")

        if (selectedViews.contains(entity)) {
            selectedViews.remove(entity)
            entity.setBackgroundColor(Group.colorAt(entity.getTag(R.string.ViewValue) as Int))
            if (selectedViews.size == 0 && copiedViews.size == 0) {
                handButton.visibility = View.GONE
                dragButton.visibility = View.GONE
            }
        } else {
            // A new selection starts its bounding corner from zero.
            if (selectedViews.size == 0) {
                dragOffsetX = 0f
                dragOffsetY = 0f
            }
            if (!CountryLookup.rightToLeft) {
                if (entity.x > dragOffsetX) dragOffsetX = entity.x
            } else {
                // In right-to-left layouts the distance from the right edge is tracked, so a view
                // at x 100 in a 1000 px wide layout counts as 900.
                if (entityLayout.width - entity.x > dragOffsetX) dragOffsetX =
                    entityLayout.width - entity.x
            }
            if (entity.y > dragOffsetY) dragOffsetY = entity.y
            selectedViews.add(entity)
            entity.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF))

            if (selectedViews.size == 1) {
                handButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Raw screen point where a rectangle selection started in handleTouch.
     */
    var startRawX = 0.0f
    private var startRawY = 0.0f
    /**
     * pivot, startViewX and rowMargin hold the raw touch y and the view's x and y at ACTION_DOWN
     * in onEntityTouch; moves are measured from them.
     */
    private var pivot = 0.0f

    private var startViewX = 0.0f
    /**
     * Set while more than one pointer touches an entity. onEntityTouch ignores single-pointer
     * moves until a single-pointer ACTION_UP clears it.
     */
    private var dragging = false

    /**
     * Restores each selected view to its group colour, read from the ViewValue tag, and empties
     * the selection; the hand button stays while copied views exist. dragOffsetX and dragOffsetY
     * are left as they are, and Select resets them when the next selection starts.
     */
    fun clearSelection() {
        for (view in selectedViews) {
            view.setBackgroundColor(Group.colorAt(view.getTag(R.string.ViewValue) as Int))
        }
        selectedViews.clear()
        if (copiedViews.size == 0) {
            handButton.visibility = View.GONE
        }
        dragButton.visibility = View.GONE
    }


    /**
     * Shows a confirmation that names caption. The confirm button runs StudioSaveTask(this), and
     * cancel runs EmptyRunnable.
     */
    fun confirmDelete() {
        Popup(
            this,
            pendingActions,
            fillTemplate1(getStringRes(R.string.ReallyDeleteXX), caption),
            getStringRes(R.string.Delete),
            StudioSaveTask(this),
            getStringRes(R.string.Cancel),
            EmptyRunnable
        ).addImage(this, R.drawable.icondelete, 60, 60)
    }

    lateinit var playButton: ImageView

    var dragOffset = 0.0f
    /**
     * x where the current note drag began in processTouch; the note length grows by the ticks
     * between it and the finger.
     */
    private var dragOffset2 = 0.0f
    private var rowMargin = 0.0f;
    /**
     * Copied from Keyboard in buildLayout. Every conversion between ticks, pixels and rows reads
     * these, so they must be set before any entity is built.
     */
    var screenWidth = 0
        private set
    private var screenHeight = 0


    /**
     * Height in pixels of the bottom button bar; the editor gets the rest, screenHeight - baseY.
     */
    private var baseY = 0.0
    private var startRawX2 = 0.0f

    private var isReady = false
    /**
     * Used by handleTouch, not by playback. It is set once a rectangle drag passes 10 dp, and on
     * ACTION_UP the drag button is shown only when it is set.
     */
    private var isPlaying = false
    /**
     * Set through setEnabled. While it is true, touches in the editor go to handleTouch for
     * rectangle selection instead of creating notes, and buildLayout shows multiselect2 in place
     * of multiselectButton.
     */
    var busy = false
        private set
    private var moved = false

    /**
     * getMinPitch, getMaxPitch, getFadeMin, getPitchMin, getPitchMax and getLengthMax return
     * echoMode, fadeInMode, cutoff, groupLevel2, attack and fadeInStrength, in that order. The
     * note on the shared effect fields tells which event slot each one fills.
     */
    fun getMinPitch(): Int {
        return echoMode
    }

    fun getMaxPitch(): Int {
        return fadeInMode
    }

    fun getFadeMin(): Int {
        return cutoff
    }

    fun getPitchMin(): Int {
        return groupLevel2
    }

    fun getPitchMax(): Int {
        return attack
    }

    fun getLengthMax(): Int {
        return fadeInStrength
    }

    fun getRangeOptions(): Array<String> {
        return rangeOptions
    }

    fun getLengthOptions(): Array<String> {
        return lengthOptions
    }

    /**
     * Returns moveStep, the start snap code from 0 to 3.
     */
    fun getQuantize(): Int {
        return moveStep
    }

    /**
     * Returns timeline, the UndoHistory this activity holds.
     */
    fun getClipboard(): UndoHistory {
        return timeline
    }


    /**
     * The selection's bounding corner as Select tracks it, measured from the right edge in
     * right-to-left layouts.
     */
    fun getMaxSelectedX(): Float {
        return dragOffsetX
    }

    fun getMaxSelectedY(): Float {
        return dragOffsetY
    }

    /**
     * Returns the list copiedViews itself, so whatever the caller adds or removes changes this
     * activity's copied views.
     */
    fun getPendingViews(): ArrayList<View> {
        return copiedViews
    }

    fun getInstrumentPairs(): ArrayList<Array<Recorder.Event?>> {
        return instrumentPairs
    }

    fun noOp() {
    }

    /**
     * Recreates every entity view from player.events without adding events. Each PLAY is paired
     * with the next STOP of the same channel, and a PLAY left without one gets one beat, 60000 /
     * timeSignature ticks. It also clears the selection and the undo history, rebuilds the beat
     * bars, scrolls to the highest note, recreates the playhead and puts dragButton back on top.
     * groups must already cover every channel / 1000 in the events, or the group lookup fails.
     */
    fun rebuildEntities() {
        selectedViews.clear()
        dragOffsetY = 0.0f
        dragOffsetX = 0.0f
        timeline.clear2()
        val openList = ArrayList<Recorder.Event>()
        entityLayout.removeAllViews()
        var maxPitch = -1000f
        var maxTime = 0L
        // Pixels per beat: the note area width times 60000 / resolution / timeSignature. With 950
        // px, resolution 10000 and timeSignature 120 this is 47.5 px, the same spacing
        // createBeatBars uses. The beat bars below reach the later of the last event plus two
        // beats and two screen widths, or three screen widths.
        val keyWidth = (screenWidth * (1-decayRate)).toFloat().toDouble() * 60000.0 / resolution.toDouble() / player.timeSignature
        for (event in player.events) {
            if (event.action == SoundThread.JobType.PLAY) {
                //create a new active entity
                openList.add(event)
            } else if (event.action == SoundThread.JobType.STOP) {
                //find the entity it belongs to
                for (openEv in openList) {
                    // The first open PLAY with the same channel takes this STOP and leaves
                    // openList, so a later STOP pairs with the next PLAY of that channel. Removing
                    // it inside the loop works because the loop breaks right after.
                    if (openEv.channel == event.channel) {
                        if (openEv.pitchBend > maxPitch) {
                            maxPitch = openEv.pitchBend
                        }
                        if (event.time > maxTime) {
                            maxTime = event.time
                        }
                        createEntity(openEv.time, event.time-openEv.time,openEv.pitchBend,groups[openEv.channel / 1000], false, null)
                        openList.remove(openEv)
                        break
                    }
                }
            }
        }
        AppUtils.log("${openList.size} events left.")
        for (openEv in openList) {
            if (openEv.pitchBend > maxPitch) {
                maxPitch = openEv.pitchBend
            }
            if (openEv.time > maxTime) {
                maxTime = openEv.time
            }
            // Each PLAY still open gets a view one beat long, for example 500 ticks at
            // timeSignature 120.
            createEntity(openEv.time,(60000/player.timeSignature).toLong(),openEv.pitchBend,groups[openEv.channel / 1000], false) //insert beats wide entity
        }

        // bring the entities of the selected group to the front
        var s =  entityLayout.childCount-1
        // Going from the last child down keeps the remaining indexes valid: bringToFront moves a
        // view to the end, past every index still to be visited.
        while (s >= 0) {
            if (entityLayout.getChildAt(s).getTag(R.string.ViewType) == "E") {
                val viewGroup = entityLayout.getChildAt(s).getTag(R.string.ViewValue)
                if (viewGroup == groups.indexOf(selectedGroup)) entityLayout.getChildAt(s).bringToFront()
            }
            s--
        }

        //hack length of screen
        createBeatBars(max(timeToPosition(maxTime) + 2*keyWidth+screenWidth*2,3.0*screenWidth).toInt())

        // The scroll below puts the row of the highest used note at the top. It is posted so that
        // it runs after the work already queued for zoomView.
        val yFactor : Double = (screenHeight.toDouble() - baseY) / gridSize

        var scrollHeight = ((maxKey - 1 - maxPitch).toDouble() * yFactor).toInt()
        AppUtils.log("Height for Scroll is $scrollHeight")
        zoomView.post { zoomView.scrollTo(0, scrollHeight) }

        AppUtils.log("Scrolling to ${((maxKey - 1 - maxPitch).toDouble() * yFactor).toInt()}")

        playBalken = LinearLayout(this)
        playBalken.setBackgroundColor(Color.rgb(255,255,255))
        // Starts left of the content, mirrored by zoom in right-to-left layouts, until play shows
        // it.
        playBalken.x = -30f*zoom
        if (!player.playing.get()) playBalken.visibility = View.GONE
        entityLayout.addView(playBalken, RelativeLayout.LayoutParams(dpToPxInt(2),RelativeLayout.LayoutParams.MATCH_PARENT))
        entityLayout.minimumWidth = (timeToPosition(maxTime)+2*screenWidth).toInt()
        entityLayout.requestLayout()
        // dragButton is created once and keeps its touch listener. Later calls take it out and add
        // it again after the entities, so it is drawn above them.
        if (!::dragButton.isInitialized) {
            dragButton = ImageView(this)
            dragButton.setImageResource(R.drawable.studiodrag)
            dragButton.isClickable = true
            dragButton.setOnTouchListener { _, event -> onEntityTouch(dragButton, event) }
        } else {
            entityLayout.removeView(dragButton)
        }
        AppUtils.log("Dragbutton parent is ${dragButton.parent} and entitylayout$entityLayout")

        entityLayout.addView(dragButton,dpToPxInt(40),dpToPxInt(40))
        dragButton.bringToFront()
        dragButton.visibility = View.GONE
        val layoutView: View = entityLayout
        // One-shot listener: it removes itself first, so it runs only once, and then asks zoomView
        // for a new layout once entityLayout has its new minimum width.
        layoutView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                zoomView.requestLayout()
            }
        })


    }

    /**
     * Stops playback, rebuilds the views from whatever events player still holds and forgets the
     * recording name.
     */
    fun reset() {
        player.stopAll()
        rebuildEntities()
        caption = ""
    }

    /**
     * Builds the effects popup with a volume row and four rows that each pair a mode with a
     * strength. Each value is first copied into a Ref holder, and the row listeners and
     * ApplyPropertiesTask, the popup's OK action, get these holders. Apart from clamping the mode
     * indexes, the fields are only read here. The selected group must be assigned, since the apply
     * buttons name it.
     */
    fun showEffectsDialog() {
        val dpx = Ref.DoubleRef()
        dpx.element = 1.0

        // Text scale factor shared with the row listeners through dpx: 1.0 in landscape and 0.33
        // in portrait.
        if (Keyboard.isPortrait(this)) {
            dpx.element = 0.33
        }

        val volume = Ref.FloatRef()
        volume.element = this.volume
        val emodeHolder = Ref.IntRef()
        emodeHolder.element = this.echoMode
        val attackHolder = Ref.IntRef()
        attackHolder.element = this.attack
        val bwHolder = Ref.IntRef()
        bwHolder.element = this.barWidth
        val cutoffHolder = Ref.IntRef()
        cutoffHolder.element = this.cutoff
        val countHolder = Ref.IntRef()
        countHolder.element = this.actionCount
        val groupLevelHolder = Ref.IntRef()
        groupLevelHolder.element = this.groupLevel2
        val fadeInModeHolder = Ref.IntRef()
        fadeInModeHolder.element = this.fadeInMode
        val fadeInStrengthHolder = Ref.IntRef()
        fadeInStrengthHolder.element = this.fadeInStrength

        val task = ApplyPropertiesTask(this, volume, emodeHolder, attackHolder, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, bwHolder, cutoffHolder)

        val popup = Popup(this, pendingActions, "", getStringRes(R.string.OK), task)
        popup.setDismissOnTouch(this)
        popup.enableBackKey()

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        val text = Keyboard.createScaledTextView(this, "<b>" + getStringRes(R.string.Effects) + "</b>", dpx.element * 6)
        text.setPadding(0, 0, 0, dpToPx(5.0))
        layout.addView(text)

        val items = LinearLayout(this)
        items.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Volume), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT))
        // The percentage shows volume * 100 as a whole number, so 0.75 shows as 75.
        val percentage = Keyboard.createScaledTextView(this, "" + (this.volume * 100f).toInt(), dpx.element * 6)

        // Boxed so that AlphaSeekListener and ColorApplyListener reach the same button. It starts
        // hidden.
        val applyButton = Ref.ObjectRef<Button>()
        applyButton.element = Button(this)
        applyButton.element.visibility = View.GONE
        applyButton.element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight(dpx.element * 4.0).toFloat())
        percentage.setPadding(dpToPx(dpx.element * 20.0), 0, dpToPx(dpx.element * 20.0), 0)
        val bar = SeekBar(this)
        bar.max = 100
        // The bar runs from 0 to 100, matching the percentage shown.
        bar.progress = (this.volume * 100f).toInt()
        val color = AlphaSeekListener(percentage, volume, applyButton)
        bar.setOnSeekBarChangeListener(color)

        items.addView(bar, LinearLayout.LayoutParams(Keyboard.dpToPx(dpx.element.toFloat() * 200.0f), ViewGroup.LayoutParams.WRAP_CONTENT))
        items.addView(percentage)
        // A non-empty selectedViews makes the selection the apply target. Otherwise the group name
        // is read, and reading selectedGroup before it is assigned throws
        // UninitializedPropertyAccessException.
        applyButton.element.text = fillTemplate1(if (selectedViews.size > 0) getStringRes(R.string.ApplyToXX) else getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedGroup.name)
        applyButton.element.setOnClickListener(
                ColorApplyListener(this, volume, applyButton, percentage))
        items.addView(applyButton.element)

        layout.addView(items, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // end volume row

        // fade-in row
        val fadeInRow = LinearLayout(this)
        fadeInRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.FadeIn), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val fadeInApply = Button(this)
        fadeInApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight(dpx.element * 4.0).toFloat())
        // The strength value shows fadeInStrength divided by ten, so 50 appears as 5.
        val fadeInStrengthView = Keyboard.createScaledTextView(this, "${fadeInStrength / 10} \u25be", dpx.element * 6)
        val fadeInStrengthLabel = Keyboard.createScaledTextView(this, getStringRes(R.string.Strength), dpx.element * 6)
        fadeInRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // fadeInMode is clamped into the range of enabledOptions, and the clamped value is written
        // back to the field before it indexes the array.
        if (fadeInMode >= enabledOptions.size) {
            fadeInMode = enabledOptions.size - 1
        }
        if (fadeInMode < 0) {
            fadeInMode = 0
        }
        val fadeInModeView = Keyboard.createScaledTextView(this, enabledOptions[fadeInMode] + " \u25be", dpx.element * 6)
        fadeInModeView.isClickable = true
        fadeInModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        fadeInModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        fadeInModeView.setOnClickListener(ChooseOptionClickListener(this, fadeInModeView, fadeInStrengthView, fadeInApply, fadeInStrengthLabel, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInModeView)
        // the wider gap goes on the side away from the mode selector
        if (CountryLookup.rightToLeft) {
            fadeInStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            fadeInStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        fadeInRow.addView(fadeInStrengthLabel)
        // With mode 0 the strength label and value are hidden but keep their space, so the row
        // does not shift when a mode is chosen.
        if (fadeInMode == 0) {
            fadeInStrengthLabel.visibility = View.INVISIBLE
        }
        fadeInStrengthView.isClickable = true
        fadeInStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        fadeInStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        fadeInStrengthView.setOnClickListener(SizeMenuListener(this, fadeInStrengthView, fadeInModeView, fadeInApply, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInStrengthView)
        if (fadeInMode == 0) {
            fadeInStrengthView.visibility = View.INVISIBLE
        }
        // The apply button starts hidden. Its text names the selection when there is one and the
        // selected group otherwise.
        fadeInApply.visibility = View.GONE
        fadeInApply.text = fillTemplate1(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedGroup.name)
        fadeInApply.setOnClickListener(ApplyCountListener(this, fadeInApply, fadeInStrengthView, fadeInModeView, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInApply)
        fadeInRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(fadeInRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // vibration row
        val vibrationRow = LinearLayout(this)
        vibrationRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Vibration), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val vibrationApply = Button(this)
        vibrationApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight(dpx.element * 4.0).toFloat())
        // The strength value shows groupLevel2 / 10. This row edits actionCount and groupLevel2
        // through countHolder and groupLevelHolder.
        val vibrationStrengthView = Keyboard.createScaledTextView(this, "${groupLevel2 / 10} \u25be", dpx.element * 6)
        val vibrationStrengthLabel = Keyboard.createScaledTextView(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        vibrationRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // actionCount indexes speedOptions and is clamped to that array's bounds before the
        // lookup.
        if (actionCount >= speedOptions.size) {
            actionCount = speedOptions.size - 1
        }
        if (actionCount < 0) {
            actionCount = 0
        }
        val vibrationModeView = Keyboard.createScaledTextView(this, speedOptions[actionCount] + " \u25be", dpx.element * 6)
        vibrationModeView.isClickable = true
        vibrationModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        vibrationModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        // The vibration listeners also get the fade-in holders and the dialog layout.
        vibrationModeView.setOnClickListener(OptionMenuListener(this, vibrationModeView, vibrationStrengthView, vibrationApply, vibrationStrengthLabel, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationModeView)
        if (CountryLookup.rightToLeft) {
            vibrationStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            vibrationStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        vibrationRow.addView(vibrationStrengthLabel)
        if (actionCount == 0) {
            vibrationStrengthLabel.visibility = View.INVISIBLE
        }
        vibrationStrengthView.isClickable = true
        vibrationStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        vibrationStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        vibrationStrengthView.setOnClickListener(LevelMenuListener(this, vibrationStrengthView, vibrationModeView, vibrationApply, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationStrengthView)
        if (actionCount == 0) {
            vibrationStrengthView.visibility = View.INVISIBLE
        }
        vibrationApply.visibility = View.GONE
        vibrationApply.text = fillTemplate1(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedGroup.name)
        vibrationApply.setOnClickListener(ApplyTotalListener(this, vibrationApply, vibrationStrengthView, vibrationModeView, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationApply)
        vibrationRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(vibrationRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // rotation row
        val rotationRow = LinearLayout(this)
        rotationRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Rotation), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val rotationApply = Button(this)
        rotationApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight(dpx.element * 4.0).toFloat())
        // The strength value shows cutoff / 10. This row edits barWidth and cutoff through
        // bwHolder and cutoffHolder.
        val rotationStrengthView = Keyboard.createScaledTextView(this, "${cutoff / 10} \u25be", dpx.element * 6)
        val rotationStrengthLabel = Keyboard.createScaledTextView(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        rotationRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // barWidth is clamped into the range of fadeOptions and written back to the field before
        // the lookup.
        if (barWidth >= fadeOptions.size) {
            barWidth = fadeOptions.size - 1
        }
        if (barWidth < 0) {
            barWidth = 0
        }
        val rotationModeView = Keyboard.createScaledTextView(this, fadeOptions[barWidth] + " \u25be", dpx.element * 6)
        rotationModeView.isClickable = true
        rotationModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        rotationModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        rotationModeView.setOnClickListener(UnitMenuListener(this, rotationModeView, rotationStrengthView, rotationApply, rotationStrengthLabel, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationModeView)
        if (CountryLookup.rightToLeft) {
            rotationStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            rotationStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        rotationRow.addView(rotationStrengthLabel)
        if (barWidth == 0) {
            rotationStrengthLabel.visibility = View.INVISIBLE
        }
        rotationStrengthView.isClickable = true
        rotationStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        rotationStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        rotationStrengthView.setOnClickListener(ScaleMenuListener(this, rotationStrengthView, rotationModeView, rotationApply, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationStrengthView)
        if (barWidth == 0) {
            rotationStrengthView.visibility = View.INVISIBLE
        }
        rotationApply.visibility = View.GONE
        rotationApply.text = fillTemplate1(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedGroup.name)
        rotationApply.setOnClickListener(ApplyNoteColorListener(this, rotationApply, rotationStrengthView, rotationModeView, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationApply)
        rotationRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(rotationRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // echo row
        val echoRow = LinearLayout(this)
        echoRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Echo), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val echoApply = Button(this)
        echoApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight(dpx.element * 4.0).toFloat())
        // The strength value shows attack / 10. This row edits echoMode and attack through
        // emodeHolder and attackHolder.
        val echoStrengthView = Keyboard.createScaledTextView(this, "${attack / 10} \u25be", dpx.element * 6)
        val echoStrengthLabel = Keyboard.createScaledTextView(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        echoRow.addView(Keyboard.createScaledTextView(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // echoMode is clamped into the range of echoOptions and written back to the field before
        // the lookup.
        if (echoMode >= echoOptions.size) {
            echoMode = echoOptions.size - 1
        }
        if (echoMode < 0) {
            echoMode = 0
        }
        val echoModeView = Keyboard.createScaledTextView(this, echoOptions[echoMode] + " \u25be", dpx.element * 6)
        echoModeView.isClickable = true
        echoModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        echoModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        echoModeView.setOnClickListener(ChooseSecondOptionClickListener(this, echoModeView, echoStrengthView, echoApply, echoStrengthLabel, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoModeView)
        if (CountryLookup.rightToLeft) {
            echoStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            echoStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        echoRow.addView(echoStrengthLabel)
        if (echoMode == 0) {
            echoStrengthLabel.visibility = View.INVISIBLE
        }
        echoStrengthView.isClickable = true
        echoStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        echoStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        echoStrengthView.setOnClickListener(ChooseNumberClickListener(this, echoStrengthView, echoModeView, echoApply, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoStrengthView)
        if (echoMode == 0) {
            echoStrengthView.visibility = View.INVISIBLE
        }
        echoApply.visibility = View.GONE
        echoApply.text = fillTemplate1(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedGroup.name)
        echoApply.setOnClickListener(ApplyNotesListener(this, echoApply, echoStrengthView, echoModeView, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoApply)
        echoRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(echoRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        layout.gravity = Gravity.CENTER
        layout.setPadding(0, 0, 0, dpToPx(10.0))
        // The whole block goes into the popup's message area at full width.
        popup.messageLayout.addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

  /**
   * Button height in pixels and the spacing unit of the bottom bar: screenWidth * dragFactor,
   * doubled in portrait.
   */
  private var pixelScale = 0.0
  /**
   * Remembered note length in ticks. A touch-down starts a note of this length, a drag adds to it,
   * and ACTION_UP stores the result, floored at 0. For example, 500 ticks plus a drag of 1000
   * ticks gives a 1500 tick note, and the next note starts at 1500.
   */
  var lastClickTime = 0L
  var pendingTime: Long = 0L

  /**
   * Lists every group as a row with its name and both instrument icons and marks the selected
   * group. The list ends with an item for a new group. Picking a row runs SelectGroupTask for that
   * group, and the last item runs AddGroupTask.
   */
  fun showGroupMenu() {
    groups.indexOf(selectedGroup)
    // Build the group popup as rows containing the group name and both instrument icons of that group.
    val popup = PopupMenu(this, groupName, pendingActions)

    for (group in groups) {
      val row = LinearLayout(this)
      row.gravity = Gravity.CENTER_VERTICAL
      val textView = Keyboard.createScaledTextView(this, "${group.name}  ")
      row.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      if (group == selectedGroup) {
        row.setBackgroundColor(Color.argb(100, 255, 255, 255))
      }
      for (instrumentIndex in 0..1) {
        val icon = ImageView(this)
        icon.setImageResource(group.instruments[instrumentIndex].iconResId)
        row.addView(icon, LinearLayout.LayoutParams(Keyboard.percentOfHeight(9.0), Keyboard.percentOfHeight(8.0)))
      }
      val captured = group
      popup.addItem(row, SelectGroupTask(this, captured))
    }

    popup.addItem(Keyboard.createScaledTextView(this, getStringRes(R.string.NewGroup)), AddGroupTask(this))
  }

  /**
   * Offers a single item, select all, which runs RestoreSelectionTask. Always returns true.
   */
  fun showSelectAllMenu(): Boolean {
    val popup = PopupMenu(this, multiselectButton, pendingActions)
    popup.addItem(0, 5, Keyboard.createScaledTextView(this, getStringRes(R.string.SelectAll), 5.0), RestoreSelectionTask(this))
    return true
  }

  /**
   * Converts pixels into ticks as raw = pixels / noteAreaWidth * resolution. Code 0 returns raw
   * cut to whole ticks. Codes 1, 2 and 3 snap to whole, half or quarter beats, steps of 60000,
   * 30000 or 15000 divided by timeSignature ticks, and any other code acts like 3. For example,
   * with timeSignature 120 and code 2 the step is 250, so raw 1130 becomes 1000. toLong cuts
   * toward zero, so a raw of -1130 becomes -1000.
   */
  fun pixelsToTicks(pixels: Float, beatDivisionCode: Int = 0): Long {
    val raw = pixels / ((1.0-decayRate) * screenWidth.toDouble()).toFloat() * resolution
    if (beatDivisionCode == 0) return raw.toLong()
    val unitMs = when (beatDivisionCode) {
      1 -> 60000.0
      2 -> 30000.0
      else -> 15000.0
    }
    val secondsEquivalent = player.timeSignature.toDouble()
    val segmentMs = unitMs / secondsEquivalent
    return (raw.toDouble() / segmentMs).toLong().toDouble().let { it * (unitMs / player.timeSignature.toDouble()) }.toLong()
  }

  // Creates the view of a note entity and, if requested, adds its play and stop events to the player.
  fun createEntity(startTime: Long, duration: Long, note: Float, group: Group, addToPlayer: Boolean, undoList: ArrayList<UndoEvent>? = null): View {
    // Durations below one tick become one tick.
    var duration : Long = duration
    if (duration < 1) duration = 1
    val groupNumber = groups.indexOf(group) + 1
    val pixelsPerKey = (screenHeight.toDouble() - baseY) / gridSize.toDouble()
    // Minimum view width: the smaller of screenWidth / 50 and one row height, turned into ticks.
    // With screenWidth 1000, rows of 30 px, resolution 10000 and decayRate 0.05 this is 20 px, or
    // 210 ticks. Only the view gets this width; the events keep their own length.
    val maxWidth = (Math.min(screenWidth/50.0f, pixelsPerKey.toFloat()))
    var minDuration = pixelsToTicks(maxWidth, 0)
    minDuration = if (duration < minDuration) minDuration else duration
    var playLength : Long = duration
    // The sounding length is at least 10 ticks, and the STOP event goes at startTime + playLength.
    if (playLength < 10) playLength = 10
    var popText = "" + groupNumber
    // Channel encoding: the group index in the thousands plus round(note) - baseOffset. For the
    // second group, note 5 and baseOffset -23 this gives 1000 + 5 + 23 = 1028.
    val channel = 1000*(groupNumber-1)
    popText = if (groupNumber >= 10) "" + groupNumber else popText
    val xPos = channel + Math.round(note).toInt() - baseOffset
    // The event carries the current sound settings.
    val event = player.Event(SoundThread.JobType.PLAY, xPos, volume, group.instruments[0], group.instruments[1], note, startTime, barWidth, actionCount, echoMode, fadeInMode, 0F, cutoff, groupLevel2, attack, fadeInStrength)
    for (z in 0..player.events.size-1) {
      // An event of the same channel inside the new span shortens the new entity; a stop event there is moved before its start.
      if (player.events[z].time > startTime && player.events[z].time < startTime+playLength && player.events[z].channel == event.channel) {
        if (player.events[z].action == SoundThread.JobType.STOP) {
          if (addToPlayer) {
            val moved = player.events.removeAt(z)
            moved.time = startTime - 1
            var k = 0
            while (k < z && player.events[k].time <= moved.time) k++
            player.events.add(k, moved)
          }
          continue
        }
        // Only events of the same channel, meaning the same group and note, are considered. The
        // first such PLAY cuts both the view width and playLength to the gap before it and ends
        // the scan.
        minDuration = player.events[z].time - startTime
        AppUtils.log("Shorting event because another event was there: ${player.events[z].action}")
        playLength = minDuration
        break
      }
    }
    dirty = true
    AppUtils.log("Creating Entity with group $groupNumber at tone $note and length $duration")
    val entityViewportInfo = Keyboard.createTextView(this, popText)
    entityViewportInfo.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    var color = Group.colorAt( groupNumber-1 )
    // Entities of other groups are drawn in their group colour at alpha 50.
    color = if (group == selectedGroup) color else Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
    // findEvents, isObstructed and the selection code read these tags later. ViewType "E" marks an
    // entity, ViewValue holds the group index, and ViewX and ViewY hold the unmirrored position at
    // creation. Moving the view does not change the tags.
    entityViewportInfo.setTag(R.string.ViewType, "E")
    entityViewportInfo.setTag(R.string.ViewValue, groupNumber-1)
    entityViewportInfo.setTag(R.string.ViewX, timeToPosition(startTime))
    // Row position from the top: with maxKey 50, note 47 and rows of 20 px this is 40 px.
    val yPoint = (((maxKey - 1.0f - note)) * pixelsPerKey).toFloat()
    entityViewportInfo.setTag(R.string.ViewY, yPoint)
    entityViewportInfo.setBackgroundColor(color)
    entityViewportInfo.x = timeToPosition(startTime) * zoom
    AppUtils.log("Dragbuttonx: CreateEntity: X is ${timeToPosition(startTime) * zoom} so ${entityViewportInfo.x}")
    entityViewportInfo.y = yPoint
    entityViewportInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (0.9 * pixelsPerKey).toFloat())
    entityViewportInfo.setOnClickListener(ToggleSelectListener(this, entityViewportInfo))
    entityViewportInfo.setOnTouchListener(TouchListenerA(this))

    // Only entities of the selected group take clicks.
    entityViewportInfo.isClickable = if (group == selectedGroup) true else false

    // currentRight is measured before inserting, so the content is widened only when the new note
    // makes the song longer.
    if (addToPlayer) {
      val currentRightPosition = (timeToPosition(player.length.toLong()) + 2 * screenWidth).toInt()
      val currentRight = Math.max(currentRightPosition, 3 * screenWidth)
      var inserted = false
      for (z in 0..player.events.size-1) {
        // The PLAY goes before the first event later than startTime, after any event at the same
        // time, so player.events stays sorted by time; isObstructed and findEvents depend on that
        // order.
        if (player.events[z].time > startTime) {
          player.events.add(z, event)
          AppUtils.log("Adding Play event at $z with channel ${event.channel}")
          inserted = true
          break
        }
      }
      if (!inserted) {
        // this event is the last
        player.events.add(event)
        AppUtils.log("Adding Play event at ${player.events.size} with channel ${groupNumber - 1}")
      }
      // Add end event
      val stopEvent = player.Event(SoundThread.JobType.STOP, channel+ Math.round(note).toInt() - baseOffset, 1F,
        group.instruments[0], group.instruments[1], note, startTime+playLength,
        barWidth, actionCount, echoMode, fadeInMode, 0F, cutoff, groupLevel2, attack, fadeInStrength )
      AppUtils.log("Länge ist ${minDuration}ms und $playLength ms")
      inserted = false

      // The STOP is placed the same way, at startTime + playLength.
      for (z in 0..player.events.size-1) {
        if (player.events[z].time > startTime+playLength) {
          player.events.add(z, stopEvent)
          AppUtils.log("Adding Stop event at $z with channel ${stopEvent.channel}")
          inserted = true
          break
        }
      }
      if (!inserted) {
        // this event is the last
        player.events.add(stopEvent)
      }
      var newRight = (timeToPosition(player.length.toLong()) + 2 * screenWidth).toInt()
      newRight = Math.max(newRight, 3 * screenWidth)

      // Widening rebuilds all beat bars, so it is done only when the right edge moves out.
      if (currentRight < newRight) {
        setContentWidth(newRight)
        createBeatBars(newRight)
      }
    }

    AppUtils.log("Entity X is oncreate1 ${entityViewportInfo.x}")

    // The width is timeToPosition of the longer of the duration and the minimum width, or of the
    // gap to a blocking PLAY; the height is one row.
    entityLayout.addView(entityViewportInfo, RelativeLayout.LayoutParams(timeToPosition(minDuration).toInt(), pixelsPerKey.toInt()))

    AppUtils.log("Entity X is oncreate2 ${entityViewportInfo.x}")
    entityLayout.requestLayout()
    // The undo entry keeps the requested duration, not playLength.
    undoList?.add(UndoEvent(timeline.getUpdateType(), startTime, duration, note, entityViewportInfo, 0))

    return entityViewportInfo
  }

  /**
   * Recreates a note from its removed events at a new start tick and note. The length is stop
   * minus start, or 0 without a stop, which createEntity raises to one tick. The start event's
   * effect values and velocity are copied into the shared fields first, so the new events carry
   * them and they remain the current settings afterwards. Returns null when start is null.
   */
  fun restoreEntity(start: Recorder.Event?, stop: Recorder.Event?, plusOrMinus: Long, offset: Float, group: Group, undoList: ArrayList<UndoEvent>? = null): View? {
    if (start != null) {
      val diff : Long
      diff = if (stop != null) {
        stop.time - start.time
      } else 0
      barWidth = start.sustain1
      cutoff = start.value1
      actionCount = start.sustain2
      groupLevel2 = start.value2
      echoMode = start.param1
      attack = start.value3
      fadeInMode = start.param2
      fadeInStrength = start.value4
      volume = start.velocity
      return createEntity(plusOrMinus, diff, offset, group, true, undoList)
    }
    return null
  }

  /**
   * Adds a clickable image to the root StudioLayout, outside the zoom view, so it does not scroll.
   * Its height is pixelScale * scaleFactor and its width keeps the bitmap's aspect ratio: a 200 by
   * 100 image with pixelScale 80 becomes 160 by 80 px.
   */
  fun addImageButton(imageId: Int, x: Float, y: Float, clickListener: Runnable?, scaleFactor: Float = 1f): ImageView {
    var controlsView = findViewById<View>(R.id.StudioLayout) as RelativeLayout
    val imageView = ImageView(this)
    imageView.setImageResource(imageId)
    // The x is mirrored in right-to-left layouts.
    imageView.x = if (CountryLookup.rightToLeft) -x else x
    imageView.y = y
    imageView.isClickable = true
    if (clickListener != null) imageView.setOnClickListener { clickListener.run() }
    val imgWidth = (1.0f*BitmapFactory.decodeResource(resources, imageId).width / (BitmapFactory.decodeResource(resources, imageId).height)) * pixelScale
    AppUtils.log("Width is $imgWidth to $pixelScale")

    controlsView.addView(imageView, (imgWidth*scaleFactor).toInt(), (scaleFactor*pixelScale).toInt())
    return imageView
  }

  /**
   * Adds a centred label to StudioLayout whose text size equals its height. x is multiplied by
   * zoom, so the label mirrors in right-to-left layouts.
   */
  fun addLabel(label: String, x: Float, y: Float, width: Int, height: Int): TextView {
    var controlsView = findViewById<View>(R.id.StudioLayout) as RelativeLayout
    val autoFitLabel = AutoFitTextView(this)

    autoFitLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, height.toFloat())
    autoFitLabel.setTextWithWidth(label, width)
    autoFitLabel.x = zoom * x
    autoFitLabel.y = y
    autoFitLabel.gravity = Gravity.CENTER
    controlsView.addView(autoFitLabel, width, height)
    return autoFitLabel
  }

  fun runInBackground(context: Context) {
    // Preloading runs on its own thread, and nothing here waits for it. It loads the groups'
    // instruments that are not loaded yet.
    val instruments = groups.flatMap { it.instruments.asList() }
    // Both instruments of each group are collected before the thread starts, so later changes to
    // the groups list do not affect this run.
    Thread { for (instrument in instruments) if (!instrument.samplesLoaded) instrument.loadSamples(context) }.start()
  }

    /**
     * Drives rectangle selection in raw screen coordinates; processTouch hands it touches while
     * busy is set. ACTION_DOWN anchors a rectangle of zero size, and each ACTION_MOVE past 10 dp
     * redraws it and rebuilds the selection from scratch. ACTION_UP either keeps the selection and
     * shows the hand and drag buttons, or clears it, and then hides the rectangle.
     */
    fun handleTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY

                multiselectLayout.x = event.rawX
                multiselectLayout.y = event.rawY
                multiselectLayout.layoutParams = RelativeLayout.LayoutParams(0, 0)
                multiselectLayout.visibility = View.VISIBLE
            }

            MotionEvent.ACTION_UP -> {
                AppUtils.log("Multiselect: UP!")
                // Keeps the selection only if the rectangle was dragged and caught at least one
                // entity.
                if (selectedViews.size > 0 && isPlaying) {
                    /* Selection finished: show the hand and drag buttons */
                    isPlaying=false
                    handButton.visibility = View.VISIBLE
                    AppUtils.log("Zoom is ${zoomView.zoom} and real ${zoomView.realZoom}")
                    entityLayout.removeView(dragButton)
                    // Re-added with its size divided by realZoom, so it keeps about 40 dp on
                    // screen at any zoom; at realZoom 2 the layout size is 20 dp.
                    entityLayout.addView(dragButton, dpToPxInt((40f/zoomView.realZoom).toInt()),dpToPxInt((40f/zoomView.realZoom).toInt()))
                    
                    dragButton.visibility = View.VISIBLE
                    // Placed 5 dp past the selection's corner. In right-to-left layouts
                    // dragOffsetX counts from the right edge.
                    if (!CountryLookup.rightToLeft)
                        dragButton.x = dragOffsetX+dpToPxInt(5)
                    else {
                        dragButton.x = entityLayout.width-dragOffsetX-dpToPxInt(5)
                        AppUtils.log("DoMultiselect: Setting DragButton to ${dragButton.x} because $dragOffsetX" )
                    }
                    dragButton.y = dragOffsetY+dpToPxInt(5)
                    // The tags store the unmirrored position, as entity tags do, and onEntityTouch
                    // moves the button from them.
                    var viewX = dragButton.x
                    if (CountryLookup.rightToLeft)
                        viewX = entityLayout.width.toFloat()-dragButton.x
                    dragButton.setTag(R.string.ViewX, viewX)
                    dragButton.setTag(R.string.ViewY, dragButton.y)
                    AppUtils.log("Drag-Button: Show!")
                } else {
                    // No completed action going on, so reset the selected views
                    for (copy in selectedViews) {
                        copy.setBackgroundColor(Group.colorAt(copy.getTag(R.string.ViewValue) as Int))
                    }
                    dragOffsetX = 0f
                    dragOffsetY = 0f
                    selectedViews.clear()
                    dragButton.visibility = View.GONE
                    if (copiedViews.size == 0) // if there are no copied views, then hide the hand button
                        handButton.visibility = View.GONE

                }
                multiselectLayout.visibility = View.GONE
            }

            MotionEvent.ACTION_MOVE -> {
                var width = event.rawX - startRawX
                var height = event.rawY - startRawY
                if (abs(width) > dpToPxInt(10) || abs(height) > dpToPxInt(10)) {
                    isPlaying = true
                    dragButton.visibility = View.GONE
                    // Normalises the rectangle so that x and y are its top-left corner and width
                    // and height are positive; dragging up or left from the anchor moves that
                    // corner instead.
                    if (width < 0) {
                        multiselectLayout.x = event.rawX
                        width = -width
                    } else {
                        multiselectLayout.x = startRawX
                    }
                    if (height < 0) {
                        multiselectLayout.y = event.rawY
                        height = -height
                    } else {
                        multiselectLayout.y = startRawY
                    }
                    multiselectLayout.layoutParams = RelativeLayout.LayoutParams(width.toInt(), height.toInt())
                    AppUtils.log("Multiselect: Move to width $width")
                    for (copy in selectedViews) {
                        copy.setBackgroundColor(Group.colorAt(copy.getTag(R.string.ViewValue) as Int))
                    }
                    selectedViews.clear()
                    dragOffsetX = 0f
                    dragOffsetY = 0f
                    val grouporder = groups.indexOf(selectedGroup)
                    val e = IntArray(2)
                    // Height of the first matching entity. It is used for all of them to locate
                    // each vertical centre.
                    var marginfix = 0
                    // select the entities of the current group whose left edge and vertical centre lie inside the rectangle
                    for (dexter in 0 until entityLayout.childCount) {
                        val dude = entityLayout.getChildAt(dexter)
                        if (dude.getTag(R.string.ViewType) != "E")
                            continue
                        // Only entities of the selected group can be caught. A note that starts
                        // left of the rectangle stays out even if most of it lies inside.
                        if ((dude.getTag(R.string.ViewValue) as Int == grouporder)) {
                            if (marginfix == 0) {
                                marginfix = dude.height
                            }
                            dude.getLocationOnScreen(e)
                            if (e[0] > multiselectLayout.x && e[0] < multiselectLayout.x + width && e[1] + marginfix / 2 > multiselectLayout.y && e[1] + marginfix / 2 < multiselectLayout.y + height)
                                Select(dude)
                        }
                    }
                }
            }
        }
    }

    /**
     * With a name, loads that recording right away. With an empty name, lists the saved recordings
     * in a scrolling popup 0.4 screen widths wide and 0.6 screen heights tall, and each row loads
     * its file through LoadFileClickListener. An exception while building the list is logged and
     * shown in an error popup.
     */
    fun loadSong(filename: String) {
        if (filename != "") {
            loadRecording(filename)
        } else try {
            history = Keyboard.listRecordings(this)
            val menu = Popup(this@Studio, pendingActions, "Select a song to load:", getStringRes(R.string.Cancel))
            var p = RelativeLayout.LayoutParams((0.4 * screenWidth.toDouble()).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            p.addRule(RelativeLayout.CENTER_IN_PARENT)
            p.setMargins(Keyboard.percentOfHeight(4.0), Keyboard.percentOfHeight(2.0), Keyboard.percentOfHeight(4.0), Keyboard.percentOfHeight(2.0))
            menu.panel.setLayoutParams(p)
            val outerLayout = ScrollView(this)
            val innerlayout = LinearLayout(this) // where the choices go
            innerlayout.setPadding(Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f))
            innerlayout.setOrientation(LinearLayout.VERTICAL)
            innerlayout.setBackgroundColor(Color.rgb(160, 160, 160))
            for (file in history) {
                var view = Keyboard.createTextView(this, file)
                view.setClickable(true)
                view.setOnClickListener(LoadFileClickListener(this, menu, view, file))
                innerlayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            p = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            p.setMargins(Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f), Keyboard.dpToPx(5f))
            outerLayout.addView(innerlayout, p)
            menu.messageLayout.addView(outerLayout,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (0.6 * screenHeight.toDouble()).toInt()))
        } catch (e: Exception) {
            AppUtils.logException(e)
            Popup(this@Studio, pendingActions, "Error loading song: " + e.toString(), "OK")
        }

    }

    fun setSongFiles(files: ArrayList<String>) {
        history = files
    }


    /**
     * Makes newgroup the selected group. Its entities get full colour, take clicks and move to the
     * front; the old group's entities turn translucent and stop taking clicks, and other groups
     * are left as they are. The loop runs from the last child for the same index reason as in
     * rebuildEntities. selectedGroup is reassigned only after the loop, because the old colour is
     * read from it.
     */
    fun highlightGroup(newgroup: Group) {
        clearSelection()
        val old = groups.indexOf(selectedGroup)
        val select = groups.indexOf(newgroup)
        groupName.text = newgroup.name
        AppUtils.log("Highlighting: from $old to $select")
        for (dex in entityLayout.childCount - 1 downTo 0) {
            if (entityLayout.getChildAt(dex).getTag(R.string.ViewType) != "E")
                continue
            if (entityLayout.getChildAt(dex).getTag(R.string.ViewValue) == select) {
                entityLayout.getChildAt(dex).setBackgroundColor(newgroup.color)
                entityLayout.getChildAt(dex).setClickable(true)
                entityLayout.getChildAt(dex).bringToFront()
            } else if (entityLayout.getChildAt(dex).getTag(R.string.ViewValue) == old) {
                entityLayout.getChildAt(dex).setClickable(false)
                entityLayout.getChildAt(dex).setBackgroundColor(Color.argb(120, Color.red(selectedGroup.color), Color.green(selectedGroup.color), Color.blue(selectedGroup.color)))
            }
        }
        groupImages[0].setImageBitmap(newgroup.instruments[0].icon)
        groupImages[1].setImageBitmap(newgroup.instruments[1].icon)
        selectedGroup=newgroup
        // The shared effect fields follow the new group, so the next notes use its settings.
        volume = newgroup.volume
        barWidth = newgroup.rotoMode
        cutoff = newgroup.rotoStrength
        actionCount = newgroup.vibraMode
        groupLevel2 = newgroup.vibraStrength
        echoMode = newgroup.echoMode
        attack = newgroup.echoStrength
        fadeInMode = newgroup.fadeMode
        fadeInStrength = newgroup.fadeStrength
        dragButton.bringToFront()

    }
    fun setLocked(lock: Boolean) {
        // Sets dirty directly; true makes onBackPressed ask whether to save.
        dirty = lock
    }

    private var savedTime: Long = 0
    /**
     * Set once a drag of an entity passes 5 dp, and ACTION_UP commits the move only while it is
     * set.
     */
    private var dragging2 = false

    /**
     * Tells whether the element's current place overlaps the end of another note. Its tick range
     * comes from its x and width, measured from the right edge in right-to-left layouts; its row
     * comes from y and its group from the ViewValue tag. The scan stops at the first event after
     * the range, which relies on player.events being sorted by time. For example, an element at 95
     * px that is 47.5 px wide covers ticks 1000 to 1500, so a STOP at 1200 in its group and row
     * blocks it.
     */
    fun isObstructed(element: View): Boolean {
        var elementX = element.x
        if (CountryLookup.rightToLeft) {
            elementX = (entityLayout.width - element.x - element.width)
        }
        val start = pixelsToTicks(elementX)
        val end = pixelsToTicks(elementX + element.width)
        val rate = rateFromY(element.y, true)
        val instrument = element.getTag(R.string.ViewValue) as Int
        for (e in player.events) {
            // The range is open at start and closed at end, so a STOP exactly at the element's
            // start tick does not block it. The instrument is channel / 1000; for example, channel
            // 2045 belongs to instrument 2. Rates within 0.5 count as the same row.
            if (e.action == SoundThread.JobType.STOP &&
                (e.time > start && e.time <= end) &&
                e.channel / 1000 == instrument &&
                abs(e.pitchBend - rate) < 0.5
            ) {
                AppUtils.log("Found an obstructing event.")
                return true
            }
            if (e.time > end) {
                break
            }
        }
        AppUtils.log("Found nothing!")
        return false
    }


    /**
     * Moves one entity, or the whole selection, with the finger, snapping time with moveStep and
     * height to whole rows. A drag starts after 5 dp. On ACTION_UP the notes' events are taken out
     * and checked with isObstructed, then put back either at the new place with an undo entry or
     * at the place stored in the tags. Returns false on ACTION_MOVE and when no drag happened.
     */
    fun onEntityTouch(element: View?, event: MotionEvent?): Boolean {

        if (element == null) {
            return true
        }
        if (event == null) {
            return true
        }

        // Row height, the step for vertical snapping.
        val height = ((screenHeight - baseY) / gridSize)

        AppUtils.log("Pointer count" + event.pointerCount)
        if ((event.pointerCount > 1) && !dragging2) {
            AppUtils.log("EntityTouch: Start Multitouch")
            dragging = true
            onTouchScroll(event)
        } else if ((event.pointerCount == 1) && (event.action == MotionEvent.ACTION_UP) && !dragging2) {
            AppUtils.log("EntityTouch: Stop Multitouch")
            dragging = false
            isReady = false
        } else if (!dragging) {
            AppUtils.log("EntityTouch: Try Move.")
            AppUtils.log("Action: ${event.action}")
            when (event.action) {
                MotionEvent.ACTION_DOWN -> run {
                    AppUtils.log("Click Touch")

                    // When touching, remember where it is relative to the touch location.
                    startRawX2 = event.rawX
                    pivot = event.rawY
                    startViewX = element.x
                    rowMargin = element.y
                }

                MotionEvent.ACTION_MOVE -> run {
                    AppUtils.log("Click Move")
                    val elementX = event.rawX - startRawX2
                    // The horizontal offset is turned into ticks snapped with moveStep and back
                    // into pixels, so notes move in whole steps; dividing by realZoom turns screen
                    // pixels into content pixels. The vertical offset is cut to whole rows toward
                    // zero, so with rows of 20 px an offset of -35 gives -20 and 15 gives 0.
                    val ticks = pixelsToTicks(elementX / zoomView.realZoom, moveStep)
                    val base = timeToPosition(ticks)
                    val elementY = (((event.rawY - pivot).toFloat()) / zoomView.realZoom)
                    // Snap the vertical offset to whole grid rows.
                    val yPos = ((elementY / height).toInt() * height).toFloat()
                    AppUtils.log("Click Move: Event RawX was ${event.rawX}")
                    if (dragging2 || abs(base) > dpToPxInt(5) || abs(yPos) > dpToPxInt(5)) {
                        var smallesty: Float = 10000f
                        // An unselected entity moves alone from its place at ACTION_DOWN. With a
                        // selected entity or the drag button, every selected entity moves from its
                        // tag position.
                        if (!selectedViews.contains(element) && element != dragButton) {
                            element.x = startViewX + base
                            AppUtils.log("Entity X is " + element.x)
                            element.y = rowMargin + yPos
                            smallesty = element.y
                        } else {
                            for (entity in selectedViews) {
                                // In right-to-left layouts the tag x is turned back into a view x
                                // by mirroring it across the layout width.
                                entity.x = (if (!CountryLookup.rightToLeft)
                                    entity.getTag(R.string.ViewX) as Float
                                else
                                    (entityLayout.width.toFloat() - (entity.getTag(R.string.ViewX) as Float) - entity.width)) + base
                                entity.y = (entity.getTag(R.string.ViewY) as Float) + yPos
                                // Find the lowest value of Entity Y.
                                if (entity.y < smallesty) {
                                    smallesty = entity.y
                                    AppUtils.log("Updating Smallest to ${element.y}")
                                } else {
                                    AppUtils.log("Not updating Smallest to ${element.y} because $smallesty")
                                }
                            }
                            val elementX = if (!CountryLookup.rightToLeft)
                                dragButton.getTag(R.string.ViewX) as Float
                            else
                                entityLayout.width.toFloat() - (dragButton.getTag(R.string.ViewX) as Float)
                            dragButton.x = elementX + base
                            dragButton.y = (dragButton.getTag(R.string.ViewY) as Float) + yPos
                            AppUtils.log("Smallesty was $smallesty")
                        }
                        // The preview follows the highest entity, the one with the smallest y.
                        // Both instruments of the selected group sound only when its note changes.
                        val noteStep = rateFromY(smallesty, true).roundToInt()
                        if (noteStep != lastSnapStep) {
                            SoundPlayer.mute(eventIds[0])
                            SoundPlayer.mute(eventIds[1])
                            eventIds[0] = Instruments.Tune(
                                (noteStep + Keyboard.sessionKey),
                                0,
                                selectedGroup.instruments[0],
                                1,
                                volume,
                            ).play()
                            eventIds[1] = Instruments.Tune(
                                (noteStep + Keyboard.sessionKey),
                                0,
                                selectedGroup.instruments[1],
                                1,
                                volume,
                            ).play()
                            lastSnapStep = noteStep
                        }

                        dragging2 = true
                    }
                    return false
                }

                MotionEvent.ACTION_UP -> run {
                    AppUtils.log("Click Up")
                    if (dragging2) {
                        AppUtils.log("Consumed!")
                        dragging2 = false
                        SoundPlayer.mute(eventIds[0])
                        SoundPlayer.mute(eventIds[1])
                        // Move all selected entities together.
                        if (selectedViews.contains(element) || element == dragButton) {
                            val selectedEvents: ArrayList<Array<Recorder.Event?>> =
                                ArrayList<Array<Recorder.Event?>>()
                            val selectedEntities = ArrayList<View>()
                            // All selected events come out before any check, so notes of the
                            // selection cannot block each other.
                            for (entity in selectedViews) {
                                if (entity.getTag(R.string.ViewType) == "E") {
                                    // The entity's events are taken out, so its own stop does not
                                    // obstruct it; restoreEntity adds them again below.
                                    selectedEvents.add(deleteView(entity))
                                    selectedEntities.add(entity)
                                }
                            }
                            // Check whether any selected entity is obstructed.
                            var isAllowed = true
                            for (entity in selectedViews) {
                                if (entity.getTag(R.string.ViewType) == "E") {
                                    if (isObstructed(entity)) {
                                        isAllowed = false
                                        break
                                    }
                                }
                            }
                            // The old selection is dropped here; Select marks the rebuilt entities
                            // again below.
                            selectedViews.clear()
                            // Rejected: each note is rebuilt at the tick and row read from its
                            // tags, which still hold the old place, and the drag button goes back
                            // to its tag position.
                            if (!isAllowed) {
                                // Put every entity back at its stored position.
                                for (entity in 0..<selectedEvents.size) {
                                    val elementX = selectedEntities[entity].getTag(R.string.ViewX) as Float
                                    val start2x = pixelsToTicks(elementX)
                                    val start2y = rateFromY(selectedEntities[entity].getTag(R.string.ViewY) as Float, true)
                                    // restoreEntity gets selectedGroup for every note. handleTouch
                                    // catches only entities of the selected group, and only those
                                    // take clicks.
                                    val original2 = restoreEntity(selectedEvents[entity][0], selectedEvents[entity][1], start2x, start2y, selectedGroup)
                                    if (original2 != null) Select(original2)
                                }
                                dragButton.x = if (!CountryLookup.rightToLeft) (dragButton.getTag(R.string.ViewX) as Float) else (entityLayout.getWidth().toFloat() - (dragButton.getTag(R.string.ViewX) as Float))
                                dragButton.y = (dragButton.getTag(R.string.ViewY) as Float)
                            } else {
                                // Accepted: each note is rebuilt at its new x and y and selected
                                // again. One undo list holds, for each note, a remove entry with
                                // the old start, length, note and view and an update entry with
                                // the new ones.
                                val undoEvents = ArrayList<UndoEvent>()

                                for (events in 0..<selectedEvents.size) {
                                    val newX = (if (!CountryLookup.rightToLeft) selectedEntities[events].x else (entityLayout.width.toFloat() - selectedEntities[events].x - selectedEntities[events].width))
                                    val start = pixelsToTicks(newX)
                                    val rate = rateFromY(selectedEntities[events].y, true)
                                    val entity = restoreEntity(selectedEvents[events][0], selectedEvents[events][1], start, rate, selectedGroup)
                                    entity?.let { Select(it) }
                                    // Record the move for undo.
                                    val g0 = selectedEvents[events][0]?.time
                                    val g1 = selectedEvents[events][1]?.time
                                    if (g0 != null && entity != null) {
                                        val d: Long = (g1?.minus(g0)) ?: 0
                                        undoEvents.add(UndoEvent(timeline.getRemoveType(), selectedEvents[events][0]!!.time, d, selectedEvents[events][0]!!.pitchBend, selectedEntities[events]))
                                        undoEvents.add(UndoEvent(timeline.getUpdateType(), pixelsToTicks(newX), d, rateFromY(selectedEntities[events].y, true), entity))
                                    }
                                }
                                timeline.push(undoEvents)
                                // The drag button's tags take its new place, so the next drag of
                                // the selection starts from here.
                                val dragX = if (!CountryLookup.rightToLeft) dragButton.x else (entityLayout.width.toFloat() - dragButton.x)
                                dragButton.setTag(R.string.ViewX, dragX)
                                dragButton.setTag(R.string.ViewY, dragButton.y)
                            }
                        } else {
                            AppUtils.log("Selected Entities didn't contain the element.")
                            // Take the element's events out; they are added again below.
                            val currentEntry = deleteView(element)
                            // Check if the the Element is moved over a Stop Element as well.
                            if (isObstructed(element)) {
                                AppUtils.log("Stop Event in l!")
                                // Rebuilt at the old place read from the element's tags.
                                val start2x = pixelsToTicks(element.getTag(R.string.ViewX) as Float)
                                val start2y = rateFromY(element.getTag(R.string.ViewY) as Float, true)
                                restoreEntity(currentEntry[0], currentEntry[1], start2x, start2y, selectedGroup)
                                dragButton.bringToFront()
                                // The drag button is already back on top, so returning early
                                // skips nothing.
                                return true
                            } else {
                                AppUtils.log("No stop event in l!")
                                // The note is rebuilt where the view now stands, and the dragged
                                // view is the one the remove entry names.
                                val newX = (if (!CountryLookup.rightToLeft) element.x else (entityLayout.getWidth() - element.x - element.width))
                                val startX = pixelsToTicks(newX)
                                val startY = rateFromY(element.y, true)
                                val entity = restoreEntity(currentEntry[0], currentEntry[1], startX, startY, selectedGroup)

                                // Record the move for undo.
                                val g0 = currentEntry[0]?.time
                                val g1 = currentEntry[1]?.time
                                if (g0 != null && entity != null) {
                                    val d: Long = (g1?.minus(g0)) ?: 0
                                    val events = arrayOf(UndoEvent(timeline.getRemoveType(), currentEntry[0]!!.time, d, currentEntry[0]!!.pitchBend, element), UndoEvent(timeline.getUpdateType(), pixelsToTicks(newX), d, rateFromY(element.y, true), entity))
                                    AppUtils.log("Undo: Put in ${events.size} events.")
                                    timeline.push(events.toCollection(ArrayList()))
                                }
                            }
                        }
                        dragButton.bringToFront()
                        return true
                    } else {
                        AppUtils.log("Not Consumed!")
                        return false
                    }
                }
            }
        }
        return false
    }

    /**
     * Deletes the events shown by this view and returns them as [start, stop]; either may be null.
     * If batch is not null and a start event was found, an undo entry is added to it.
     */
    fun deleteView(view: View, batch: ArrayList<UndoEvent>? = null): Array<Recorder.Event?> {
        dirty = true
        // Events are found from the view's tags, not from its current x and y, so this also works
        // on a view that was dragged away. The view is removed only when a start event is found,
        // but dirty is set in any case.
        val events = findEvents(view)
        if (events[0] != null) {
            AppUtils.log("Deleted Event.")
            player.events.remove(events[0])
            entityLayout.removeView(view)
        }
        if (events[1] != null) {
            AppUtils.log("Deleted Stop Event.")
            player.events.remove(events[1])
        }
        entityLayout.requestLayout()
        val first = events[0]
        val second = events[1]
        if (batch != null && first != null) {
            batch.add(
                UndoEvent(timeline.getRemoveType(),
                first.time, if (second != null) second.time - first.time else 0, first.pitchBend, view)
            )
        }
        return arrayOf(events[0], events[1])
    }

    /**
     * Copy, duplicate, delete and move to group are disabled without a selection, and paste is
     * disabled without copied views. The items run CollectSelectionTask, PasteEntitiesTask,
     * MoveSelectionTask, RefreshSelectionTask and GroupMenuTask.
     */
    fun showHandMenu() {
        AppUtils.log("Moving 0 ... selection is " + selectedViews.size)
        val menu = PopupMenu(this, handButton, pendingActions)
        var item = menu.addItem(
            R.drawable.copy, 5,
            Keyboard.createScaledTextView(this, getStringRes(R.string.Copy), 5.0), CollectSelectionTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.paste, 5,
            Keyboard.createScaledTextView(this, getStringRes(R.string.Paste), 5.0), PasteEntitiesTask(this)
        )
        if (copiedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.duplicate, 5,
            Keyboard.createScaledTextView(this, getStringRes(R.string.Duplicate), 5.0), MoveSelectionTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.icondelete, 5,
            Keyboard.createScaledTextView(this, getStringRes(R.string.Delete), 5.0), RefreshSelectionTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            0, 0,
            Keyboard.createScaledTextView(this, getStringRes(R.string.MoveToGroup), 5.0), GroupMenuTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        AppUtils.log("Doing Hand!")
    }

    /**
     * Both delegate to timeline, which does nothing when the matching stack is empty.
     */
    fun undo() {
        timeline.undo()
    }

    fun redo() {
        timeline.redo()
    }

    fun getSavedNames(): ArrayList<String> {
        return history
    }

    /**
     * Stores rate in volume, which createEntity writes into new events as velocity and which the
     * preview tones use.
     */
    fun setPlaybackRate(rate: Float) {
        volume = rate
    }


    /**
     * Stores index in actionCount, the vibration mode.
     */
    fun setGroupIndex(index: Int) {
        actionCount = index
    }

    /**
     * Stores mode in echoMode, the echo mode.
     */
    fun setMode(mode: Int) {
        echoMode = mode
    }

    /**
     * Toggles playback, with a negative start raised to 0. If the player is running, it stops,
     * shows the play icon and hides the playhead off-screen. Otherwise it starts at time, shows
     * the pause icon, puts the playhead on top and runs PlayheadUpdateTask on a new thread.
     */
    fun play(time: Long) {
        var time = time
        AppUtils.log("OnPlay: " + time)
        if (time < 0) time = 0
        AppUtils.log("On Play: time is: " + time)
        if (player.playing.get()) {
            player.stopPlayback()
            playButton.setImageResource(R.drawable.studioplay)
            playBalken.x = -30F
            playBalken.visibility = View.GONE
        } else {
            player.startPlayback(ResetPlayButtonTask(this), null, false,
            findViewById<View>(R.id.StudioLayout), 1.0f, time)
            playButton.setImageResource(R.drawable.studiopause)
            playBalken.visibility = View.VISIBLE
            // Ensure it is at front again.
            playBalken.bringToFront()
            Thread(PlayheadUpdateTask(this)).start()
        }
    }

    /**
     * Only logs. A multi-pointer touch on an entity ends here.
     */
    fun onTouchScroll(event: MotionEvent) {
        AppUtils.log("Touch: Doing Scrolling!")
    }

    /**
     * Covers StudioLayout with a translucent clickable view that takes the touches meant for the
     * editor and shows a loading panel. It then runs RecordingLoadTask on a new thread with the
     * file name, the panel and the overlay.
     */
    fun loadRecording(thefilename: String) {
        AppUtils.log("Loading $thefilename")
        val backgroundOverlay: View = View(this)
        backgroundOverlay.setClickable(true)
        backgroundOverlay.setBackgroundColor(Color.argb(150, 50, 50, 50))
        backgroundOverlay.setLayoutParams(RelativeLayout.LayoutParams(-1, -1))
        (findViewById<View>(R.id.StudioLayout) as RelativeLayout).addView(backgroundOverlay)
        val progress = SlidePanel(
            this, Keyboard.createTextView(this, "Loading " + thefilename + "..."),
            5, 20000, SlidePanel.POSITION_TOP
        )
        thread(block = RecordingLoadTask(this, thefilename, progress, backgroundOverlay))
    }

    /**
     * Moves each selected entity to group. The channel keeps its last three digits and takes the
     * new index in the thousands, so 1028 moved to index 2 becomes 2028. The ViewValue tag
     * follows, then the group is highlighted and all views are rebuilt, which also empties the
     * selection and the undo history.
     */
    fun moveSelectionToGroup(group: Group) {
        AppUtils.log("Moving an entity with selection " + selectedViews.size)
        val index = groups.indexOf(group)
        for (entity in selectedViews) {
            if (entity.getTag(R.string.ViewType) == "E") {
                val events = findEvents(entity)
                AppUtils.log("Moving an entity..." + events)
                // Move Channel/Group: the group is kept in the thousands of the channel.
                if (events[0] != null) events[0]!!.channel =
                    events[0]!!.channel % 1000 + index * 1000
                if (events[1] != null) events[1]!!.channel =
                    events[1]!!.channel % 1000 + index * 1000
                entity.setTag(R.string.ViewValue, index)
            }
        }
        highlightGroup(group)
        rebuildEntities()
    }

    /**
     * Sets busy, which sends editor touches to handleTouch.
     */
    fun setEnabled(enabled: Boolean) {
        busy = enabled
    }


    /**
     * Finds the PLAY and STOP events a view stands for. The start tick comes from the ViewX tag
     * and the note from the ViewY tag, so the events are found from where the view was created,
     * even after a drag. A PLAY of the view's group within 5 ticks and half a note matches, and
     * the first STOP of that exact channel after it ends the scan. With no match both entries are
     * null.
     */
    fun findEvents(view: View): Array<Recorder.Event?> {
        val px = view.getTag(R.string.ViewX)
        val time = pixelsToTicks(px as Float, 0)
        val py = view.getTag(R.string.ViewY) as Float
        val rate = rateFromY(py, true)
        var startEvent: Recorder.Event? = null
        var stopEvent: Recorder.Event? = null
        var channel = -1000
        val group = view.getTag(R.string.ViewValue) as Int
        for (event in player.events) {
            if (event.action == SoundThread.JobType.PLAY && event.channel / 1000 == group) {
                // Time and rate are compared with a tolerance.
                if (abs(event.time - time) < 5 && abs(event.pitchBend - rate) < .5) {
                    AppUtils.log("FindEvents: Found an event!")
                    startEvent = event
                    channel = event.channel
                } else {
                    AppUtils.log("Found: Wrong rate:" + event.pitchBend + " vs " + rate)
                }
            } else if (event.action == SoundThread.JobType.STOP && event.channel == channel) {
                stopEvent = event
                break
            }
        }
        if (startEvent == null) {
            AppUtils.log("FindEvents: Didn't find event.")
        }
        return arrayOf(startEvent, stopEvent)
    }

    // Maps a time in ticks to an x position on the timeline.
    fun timeToPosition(time: Long): Float {
        // Inverse of pixelsToTicks with code 0: with resolution 10000, screenWidth 1000 and
        // decayRate 0.05, 1000 ticks give 95 px.
        val pos = time.toFloat() / resolution
        return pos * (screenWidth * (1.0 - decayRate)).toFloat()
    }

    /**
     * With an empty name, shows a save-as dialog whose default name is caption, or else the first
     * "R n" not among the saved names; with R 1 and R 2 saved it offers R 3. The field accepts at
     * most 30 characters through fileNameFilter, and Save runs RenameFileRunnable. With a name,
     * the player saves to MusicKeyboard/Recordings/<name>.sav, dirty is cleared and caption
     * becomes the name.
     */
    fun saveRecording(filename: String) {
        if (filename == "") {
            // Save-as dialog that asks for a name; the default is the first unused "R n".
            history = Keyboard.listRecordings(this)
            var theFilename: String = caption
            AppUtils.log("Saving... Filename is $theFilename")
            if (theFilename == "") {
                var count: Int = 0
                var valid: Boolean = false
                while (!valid) {
                    count++
                    valid = true
                    for (i in 0 until history.size) {
                        if (history[i] == "R $count") {
                            valid = false
                        }
                    }
                }
                theFilename = "R $count"
            }
            AppUtils.log("Saving... Filename is now $theFilename")
            val edit = EditText(this)
            edit.setSingleLine()
            val yesRunnable: Runnable = RenameFileRunnable(this, edit, theFilename)
            Popup(
                this, pendingActions, "<b>" + Keyboard.getStringResource(R.string.SaveRecordingAS) + "</b>",
                Keyboard.getStringResource(R.string.Cancel), NoOpRunnable,
                "\u2714 " + Keyboard.getStringResource(R.string.Save), yesRunnable
            ).apply {
                val input = LinearLayout(Keyboard.appContext)
                input.addView(
                    Keyboard.createTextView(
                        Keyboard.appContext,
                        Keyboard.getStringResource(R.string.Name) + ": "
                    )
                )
                val filter = AppUtils.FileHelper.fileNameFilter()
                edit.setText(theFilename)
                edit.setFilters(arrayOf(InputFilter.LengthFilter(30), filter))
                input.addView(edit, LinearLayout.LayoutParams(-2, -2, 1.0f))
                messageLayout.addView(input)
            }
        } else {
            /* Saving under the given name. */
            player.saveToFile("MusicKeyboard/Recordings/" + filename + ".sav")
            dirty = false
            caption = filename
            // Give visual feedback.
            SlidePanel(
                this, Keyboard.createTextView(this, AppUtils.fillTemplate1(getStringRes(R.string.SavedXX), filename)),
                10, 2000, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Builds the whole studio layout: the bottom button bar, the group and
     * instrument icons, the undo/redo, settings, multiselect and exit buttons,
     * and the zoomable editor with its key, beat bar and entity layers.
     *
     * @param orientationChanged if true, halves or doubles the grid size and
     * resolution depending on the screen orientation
     */
    fun buildLayout(orientationChanged: Boolean) {

        val startT = AppUtils.uptime()
        val layout = findViewById<View>(R.id.StudioLayout) as RelativeLayout
        // Everything in StudioLayout is removed, so every button is made anew on each call,
        // including after a rotation.
        layout.removeAllViews()
        Keyboard.updateScreenSize(this, true, false, false)
        screenWidth = Keyboard.screenWidth
        screenHeight = Keyboard.screenHeight
        // For example, gridSize 26 and resolution 10000 become 13 and 20000 on a change to
        // landscape, and go back on a change to portrait.
        if (orientationChanged) {
            if (screenWidth > screenHeight) {
                gridSize /= 2
                resolution *= 2
            } else {
                gridSize *= 2
                resolution /= 2
            }
        }
        pixelScale = screenWidth * dragFactor
        baseY = screenWidth * dragFactor
        // In portrait pixelScale doubles and the bar height baseY becomes four times the base. A
        // 720 px wide portrait screen gives pixelScale 96 and baseY 192.
        if (screenHeight > screenWidth) {
            pixelScale = screenWidth * dragFactor * 2
            baseY = screenWidth * dragFactor * 2 * 2
        }
        // Top of the buttons: one button height above the bottom edge, pushed down by 8 percent of
        // that height.
        val buttonY = (screenHeight - pixelScale + pixelScale * 0.08f).toFloat()

        val back = LinearLayout(this)
        back.setX(0f * zoom)
        back.setY((screenHeight - baseY).toFloat())
        back.setBackgroundResource(R.drawable.studiobg)
        layout.addView(back, RelativeLayout.LayoutParams(screenWidth, baseY.toInt()))
        // The bottom bar buttons sit at multiples of pixelScale from the left, and addImageButton
        // mirrors them in right-to-left layouts.
        playButton = addImageButton(R.drawable.studioplay, (pixelScale * 0.05f).toFloat(), buttonY, PanTask(this))
        menuButton = addImageButton(R.drawable.studiosave, (pixelScale * 1.05f).toFloat(), buttonY, ShowMenuTask(this))
        val menuButtonImage = R.drawable.studiorecord
        addImageButton(menuButtonImage, (pixelScale * 2).toFloat(), buttonY, RemixAndExit(this))
        addImageButton(R.drawable.studiogruppe, (pixelScale * 2.95f).toFloat(), buttonY, StudioSyncTask(this))
        // Reads selectedGroup, so updateGroups must already have run.
        groupName = addLabel(selectedGroup.name, (pixelScale * 3f).toFloat(), buttonY, (pixelScale * 1.5).toInt(), (pixelScale * 0.9).toInt())
        // Inverted icon colors with reduced contrast
        val ma = floatArrayOf(-0.8f, 0f, 0f, 0f, 255f, 0f, -0.8f, 0f, 0f, 255f, 0f, 0f, -0.8f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)
        // Two empty frames take the clicks, and the group's instrument icons are drawn over them
        // at 0.7 of the button size.
        addImageButton(R.drawable.studioempty, (pixelScale * 4.6f).toFloat(), buttonY, StudioSelectFirst(this))
        addImageButton(R.drawable.studioempty, (pixelScale * 5.5f).toFloat(), buttonY, StudioSelectSecond(this))
        // The index into groupImages matches the instrument index, which showInstrumentMenu and
        // highlightGroup rely on.
        groupImages = Array(2, { ImageView(this) })
        for (i in 0..1) {
            groupImages[i] = ImageView(this)
            groupImages[i].setImageBitmap(selectedGroup.instruments[i].icon)
            groupImages[i].setX(zoom * (pixelScale * 4.7f + i * pixelScale * 0.9f).toFloat())
            groupImages[i].setY((buttonY + pixelScale * 0.08f).toFloat())
            groupImages[i].setColorFilter(ColorMatrixColorFilter(ma))
            layout.addView(groupImages[i], (pixelScale * .7).toInt(), (pixelScale * .7).toInt())
        }
        addImageButton(R.drawable.studioeffects, (pixelScale * 6.55f).toFloat(), buttonY, StudioResetTask(this))
        // In portrait the buttons on the right move to a second row, 1.9 button heights above the
        // bottom.
        var y2 = buttonY
        if (screenHeight > screenWidth) {
            y2 = (screenHeight - pixelScale * 1.9).toFloat()
        }
        // Enabled and disabled undo and redo icons share a spot, and UndoHistory swaps their
        // visibility. They must exist before rebuildEntities, since it calls timeline.clear2.
        undoEnabledIcon = addImageButton(R.drawable.studioundo, screenWidth.toFloat() - (pixelScale * 5.0).toFloat(), y2, StudioPostTask(this))
        undoEnabledIcon.visibility = View.GONE
        undoDisabledIcon = addImageButton(R.drawable.studioundo2, screenWidth.toFloat() - (pixelScale * 5.0).toFloat(), y2, NoOpRunnable)
        redoEnabledIcon = addImageButton(R.drawable.studioredo, screenWidth.toFloat() - (pixelScale * 4.0).toFloat(), y2, AcTask(this))
        redoDisabledIcon = addImageButton(R.drawable.studioredo2, screenWidth.toFloat() - (pixelScale * 4.0).toFloat(), y2, NoOpRunnable)
        redoEnabledIcon.visibility = View.GONE
        addImageButton(R.drawable.studiosettings, screenWidth.toFloat() - (pixelScale * 3.0).toFloat(), y2, SettingsClickTask(this))
        // Only one of the two multiselect icons shows: multiselect2 while busy, multiselectButton
        // otherwise.
        multiselectButton = addImageButton(R.drawable.studiomultiselect, screenWidth.toFloat() - (pixelScale * 2.0).toFloat(), y2, null)
        multiselect2 = addImageButton(R.drawable.studiomultiselect2, screenWidth.toFloat() - (pixelScale * 2.0).toFloat(), y2, null)
        (if (busy) multiselectButton else multiselect2).visibility = View.GONE
        multiselectButton.setOnClickListener(ShowMainButtonsClickListener(this))
        multiselectButton.setOnLongClickListener(LongClickListenerA(this))
        multiselect2.setOnClickListener(HideMainButtonsClickListener(this))
        multiselect2.setOnLongClickListener(LongClickListenerB(this))
        addImageButton(R.drawable.studioexit, screenWidth.toFloat() - (pixelScale * 1.0).toFloat(), y2, StudioBackTask(this))
        // entityLayout and beatBarLayout survive rebuilds, so the entity layer keeps the touch
        // listener from the first call. zoomView and groupLayout are new each time.
        if (::entityLayout.isInitialized)
            entityLayout.removeAllViews()
        else {
            entityLayout = RelativeLayout(this)
            entityLayout.setOnTouchListener(TouchListenerB(this))
        }
        if (!::beatBarLayout.isInitialized) {
            beatBarLayout = RelativeLayout(this)
        }
        zoomView = ZoomView(this)
        groupLayout = RelativeLayout(this)
        // Must follow the creation of groupLayout, since setContentWidth sets its width.
        setContentWidth(Math.max((screenWidth * 2 + timeToPosition(player.length.toLong())).toInt(), 3 * screenWidth))
        // The key rows are built anew for the current screen size and grid.
        createKeyboard(screenWidth)
        // Height of all key rows: (maxKey - baseOffset - 1) rows times the row height, which is 72
        // rows for 50 and -23.
        val h = ((maxKey - baseOffset - 1) * ((screenHeight - baseY) / gridSize.toDouble())).toInt()
        // Each layer is detached from the previous groupLayout first, since a view can have only
        // one parent.
        val parent = keyBackgroundLayout.getParent() as ViewGroup?
        parent?.removeView(keyBackgroundLayout)
        groupLayout.addView(keyBackgroundLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        val parent2 = beatBarLayout.getParent() as ViewGroup?
        parent2?.removeView(beatBarLayout)
        groupLayout.addView(beatBarLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        // Beat bars and entities start right of the key label column, mirrored by zoom. The key
        // labels are added last, so they are drawn on top.
        beatBarLayout.setX(zoom * (screenWidth * decayRate - 3).toFloat())
        val parent4 = entityLayout.getParent() as ViewGroup?
        parent4?.removeView(entityLayout)
        groupLayout.addView(entityLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        entityLayout.setX(zoom * (screenWidth * decayRate - 3).toFloat())
        val parent5 = keyLayout.getParent() as ViewGroup?
        parent5?.removeView(keyLayout)
        groupLayout.addView(keyLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        zoomView.addView(groupLayout)
        zoomView.setScale(1f, 0)
        zoomView.setOffset(0.5f + 400, 0)
        zoomView.setOverPinchable(false)
        zoomView.setOverScrollVertical(false)
        zoomView.setOverScrollHorizontal(false)
        zoomView.post(MixerGainTask(this))
        zoomView.setOnUpdate(ZoomPanUpdater(this))
        // The zoom view fills the area above the button bar.
        layout.addView(zoomView, RelativeLayout.LayoutParams(screenWidth, screenHeight - baseY.toInt()))
        // Runs after zoomView and the undo icons exist, since it posts a scroll to zoomView and
        // updates the icons.
        rebuildEntities()
        // The hand button sits at the top left of the note area at 0.8 of the button size and
        // stays hidden until something is selected.
        handButton = addImageButton(R.drawable.studiohand, (decayRate * screenWidth).toFloat(), 0f, StudioRefreshTask(this), 0.8f)
        handButton.visibility = View.GONE
        // Selection rectangle, added last so it is drawn over the editor; handleTouch moves and
        // sizes it.
        multiselectLayout = View(this)
        multiselectLayout.setBackgroundColor(Color.argb(100, 200, 200, 255))
        layout.addView(multiselectLayout, dpToPxInt(200), dpToPxInt(200))
        multiselectLayout.visibility = View.GONE
        log("Time for graphics: " + (AppUtils.uptime() - startT))
    }

    private var dragStartTick = 0L            // The first tick of an entity being dragged
    /**
     * Length snap code, the index into lengthOptions; 0 keeps the dragged length as it is.
     */
    var lastClickIndex = 0
    lateinit var save: ImageView
    lateinit var export: View

    /**
     * Draws new notes with one finger. ACTION_DOWN starts a preview note at the snapped tick with
     * the remembered length lastClickTime. ACTION_MOVE replaces the preview, changing its note and
     * adding the horizontal drag to its length. ACTION_UP builds the final note with its events
     * and an undo entry. While the player runs, a tap restarts playback from the tapped point;
     * while busy, the touch goes to handleTouch. Always returns true.
     */
    fun processTouch(motionEvent: MotionEvent?): Boolean { if(motionEvent == null) return true

        AppUtils.log("Touch: Pointer count" + motionEvent.pointerCount + " and multitouch " + dragging)
        AppUtils.log("Touch: Action: " + motionEvent.action)

        // Don't record multi-touch
        if(motionEvent.pointerCount > 1) { AppUtils.log("Touch: Got multitouch!!")

            // A second finger removes the preview and silences its tones.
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

                    // During playback ACTION_DOWN does nothing more, and the tap is handled on
                    // ACTION_UP.
                    if(!player.playing.get())
                    {
                        AppUtils.log("Playlock: Recorder not playing back. Creating entity.")
                    } else { AppUtils.log("Setting Play Lock to True"); return true }

                    if(busy) { handleTouch(motionEvent); return true }

                    // The row comes from the touch y cut to a whole row; the key range clamp
                    // applies from ACTION_MOVE on.
                    lastSnapStep = Math.round(rateFromY(motionEvent.y, false))

                    AppUtils.log("Event was at ${motionEvent.x}" + "of ${entityLayout.width} on scrollview of E")

                    var x = motionEvent.x
                    // In right-to-left layouts x is measured from the right edge, because ticks
                    // grow leftward there.
                    if(CountryLookup.rightToLeft) x = entityLayout.width - x


                    dragStartTick = pixelsToTicks(x, moveStep);
                    dragOffset2 = x

                    var stopTime = lastClickTime
                    // With a length snap code, the remembered length is snapped to whole, half or
                    // quarter beats.
                    if(lastClickIndex != 0) stopTime = pixelsToTicks(timeToPosition(lastClickTime), lastClickIndex)

                    lastEditedEntity = createEntity(dragStartTick, stopTime, lastSnapStep.toFloat(), selectedGroup, false)

                    SoundPlayer.mute(eventIds[0])
                    SoundPlayer.mute(eventIds[1])
                    eventIds[0] = Instruments.Tune(lastSnapStep + Keyboard.sessionKey, 0, selectedGroup.instruments[0], 1, volume).play()
                    eventIds[1] = Instruments.Tune(lastSnapStep + Keyboard.sessionKey, 0, selectedGroup.instruments[1], 1, volume).play()
                }
                MotionEvent.ACTION_MOVE -> {
                    if(!player.playing.get())
                    {
                        if(busy) {handleTouch(motionEvent); return true}

                            var note = Math.round(rateFromY(motionEvent.y, false))
                            // Notes stay between baseOffset + 1 and maxKey - 1, the two lighter
                            // keys; with -23 and 50 that is -22 to 49.
                            if (note < baseOffset+1) note = baseOffset+1
                            if (note > maxKey - 1) note = maxKey - 1

                            // Check if note changed
                            if (note != lastSnapStep) {
                                SoundPlayer.mute(eventIds[0])
                                SoundPlayer.mute(eventIds[1])
                                eventIds[0] = Instruments.Tune(note + Keyboard.sessionKey, 0, selectedGroup.instruments[0], 1, volume).play()
                                eventIds[1] = Instruments.Tune(note + Keyboard.sessionKey, 0, selectedGroup.instruments[1], 1, volume).play()
                            }

                            lastSnapStep = note

                            if (::lastEditedEntity.isInitialized) if (lastEditedEntity.parent != null) (lastEditedEntity.parent as ViewGroup).removeView(lastEditedEntity)

                            var x = motionEvent.x
                            if(CountryLookup.rightToLeft) x = entityLayout.width - x

                            // If the drag would make the length negative, dragOffset2 moves by the
                            // overshoot, so the length stays at 0 and grows again as soon as the
                            // finger goes back right. For example, length 500 and a drag of 1000
                            // ticks to the left give -500, so dragOffset2 moves left by the pixels
                            // of 500 ticks.
                            if (lastClickTime + pixelsToTicks(x - dragOffset2) < 0) dragOffset2 += timeToPosition(lastClickTime + pixelsToTicks(x - dragOffset2))

                            val startX = dragStartTick
                            var stopX = 0L

                            // stopX is a length, passed to createEntity as the duration.
                            if (lastClickIndex == 0) stopX = (lastClickTime + pixelsToTicks(x - dragOffset2)) else stopX = pixelsToTicks(timeToPosition(lastClickTime + pixelsToTicks(x - dragOffset2)), lastClickIndex)

                            lastEditedEntity = createEntity(startX, stopX, note.toFloat(), selectedGroup, false)

                        }

                    }
                MotionEvent.ACTION_UP -> {

                    if(player.playing.get())
                    {
                        AppUtils.log("On Play: Event x was ${motionEvent.x}")
                        var x = motionEvent.x
                        if(CountryLookup.rightToLeft) x = entityLayout.width - motionEvent.x
                        // The first play call stops the running playback, and the second starts it
                        // again from the tapped tick.
                        play(pixelsToTicks(x, 0))

                        // Wait up to 3 seconds (3000ms) for the playback to stop
                        val initUptime = AppUtils.uptime()
                        while(player.playing.get() && ((AppUtils.uptime() - initUptime) < 3000)){ AppUtils.log("On Play: Waiting..") }

                        play(pixelsToTicks(x, 0))
                    } else {

                        AppUtils.log("Action UP")
                        if(busy) {
                            handleTouch(motionEvent)
                        } else {
                            if (::lastEditedEntity.isInitialized) if (lastEditedEntity.parent != null) (lastEditedEntity.parent as ViewGroup).removeView(lastEditedEntity)

                            var note = rateFromY(motionEvent.y, false)

                            if(note < baseOffset+1) note = baseOffset.toFloat() + 1
                            if(note > maxKey-1) note = maxKey.toFloat() - 1

                            var x = motionEvent.x
                            if(CountryLookup.rightToLeft) x = entityLayout.width - motionEvent.x
                            var stopTime =     (lastClickTime + pixelsToTicks(x - dragOffset2))

                            if(lastClickIndex != 0) stopTime = pixelsToTicks(timeToPosition((lastClickTime + pixelsToTicks(x - dragOffset2))), lastClickIndex)

                            // Only here are events added to the player. The undo entry gets the
                            // start tick and the length.
                            val view = createEntity(dragStartTick, stopTime, note, selectedGroup, true)
                            timeline.push(UndoEvent(timeline.getUpdateType(), dragStartTick, stopTime, note, view))

                            // The new length is remembered without length snapping and floored at
                            // 0.
                            lastClickTime = max(0L, lastClickTime + (pixelsToTicks(x - dragOffset2)))

                            SoundPlayer.mute(eventIds[0])
                            SoundPlayer.mute(eventIds[1])
                        }

                        dragButton.bringToFront()
                    }
                }
                else           ->
                {

                }
            }
        }

        // isReady is reset on every single-pointer ACTION_UP.
        if(motionEvent.pointerCount == 1 && motionEvent.action == MotionEvent.ACTION_UP) isReady = false
        return true
    }

    // Rebuilds the keys from baseOffset to maxKey.
    fun createKeyboard(screenWidth: Int) { if(::keyLayout.isInitialized) { keyLayout.removeAllViews(); keyBackgroundLayout.removeAllViews() } else { keyLayout = RelativeLayout(this); keyBackgroundLayout = RelativeLayout(this) }
        // Keys run from baseOffset to maxKey inclusive, 74 keys for -23 and 50.
        for (i in baseOffset..maxKey) addKey(i)

        keyLayout.minimumWidth = screenWidth
        keyBackgroundLayout.minimumWidth = screenWidth
    }

    /**
     * Adds one key row: a full-width background strip to keyBackgroundLayout and a label box of
     * width xStart to keyLayout, both at the row of note. Adding 120 keeps the operand of %
     * positive for notes down to -119, since Kotlin's % keeps the sign. Remainder 0 is C, so note
     * 1 is a C and note 13 is the next C.
     */
    fun addKey(note: Int) {

        var xStart = screenWidth * decayRate - 3



        var height = screenHeight - baseY

        var topColor = Color.rgb(255, 255, 255)
        var bottomColor = Color.rgb(100, 100, 100)

        when (((note + 120 - 1) % 12))
        {
            // These remainders are the black keys, drawn darker.
            1,3,6,8,10 -> { topColor = Color.rgb(100, 100, 100); bottomColor = Color.rgb(50, 50, 50) }
        }

        var keyText = ""
        when (((note + 120 - 1) % 12))
        {

            // floorDiv rounds toward negative infinity, so notes below zero get lower octaves. For
            // example, note 1 is labelled "C2" and note 13 is labelled "C3".
            0  -> keyText = "C"  + (1 + note.floorDiv(12) + 1)
            2  -> keyText = "D"  + (1 + note.floorDiv(12) + 1)
            4  -> keyText = "E"  + (1 + note.floorDiv(12) + 1)
            5  -> keyText = "F"  + (1 + note.floorDiv(12) + 1)
            7  -> keyText = "G"  + (1 + note.floorDiv(12) + 1)
            9  -> keyText = "A"  + (1 + note.floorDiv(12) + 1)
            11 -> keyText = getStringRes(R.string.NoteB) + (1 + note.floorDiv(12) + 1)

        }

        var v = View(this)
        // The two outermost playable keys, baseOffset + 1 and maxKey - 1, get a lighter strip,
        // marking the range that processTouch clamps to.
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

        v.x = zoom.toFloat() * xStart.toFloat() + 3
        // Same row formula as in createEntity and rateFromY, so the keys line up with the notes.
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
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / gridSize * 0.90).toFloat())
        tv.setGravity(Gravity.CENTER)
        v.addView(
            tv,
            LinearLayout.LayoutParams(
                (xStart).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // The label box is two pixels shorter than a row, which leaves a gap between keys.
        keyLayout.addView(
            v,
            RelativeLayout.LayoutParams(
                (xStart).toInt(),
                (height / gridSize).toInt() - 2
            )
        )

        v.isClickable = true
        // StudioTouchListener2 gets this key's note.
        v.setOnTouchListener(StudioTouchListener2(this, note))

    }

    /**
     * Draws one bar per beat across width, spaced by the same pixels per beat as in
     * rebuildEntities. Every fourth beat gets a lighter 4 px bar and the others get 2 px bars; the
     * first and last bars are 30 px wide and shifted left by 15 px. For example, 47.5 px per beat
     * up to width 3000 gives 64 bars. Each bar is inserted at index 0, so later bars are drawn
     * under earlier ones, and the tag "B" keeps bars apart from entities.
     */
    fun createBeatBars(width: Int): Unit {
      beatBarLayout.removeAllViews()
      AppUtils.log("Creating Beat Balken up to $width")
      val beatsPerWidth = (screenWidth * (1 - decayRate)).toFloat().toDouble() * 60000.0 / resolution / player.timeSignature
        var currentBeat = 0

        var x = 0.0
        while (x < width) {
            val nextBar = View(this)
            nextBar.setBackgroundColor(if (currentBeat % 4 == 0) Color.argb(100, 150, 150, 150)
            else Color.argb(50, 0, 0, 0))
            nextBar.x = zoom * x.toFloat()
            var length = if (currentBeat % 4 == 0) 4 else 2
            if (currentBeat == 0 || x + beatsPerWidth >= width) { // first and last
                length = 30
                nextBar.x -= zoom * 15
            }
            beatBarLayout.addView(nextBar, 0, RelativeLayout.LayoutParams(length, ViewGroup.LayoutParams.MATCH_PARENT))
            nextBar.setTag(R.string.ViewType, "B")
            currentBeat++
            x += beatsPerWidth
        }
        beatBarLayout.minimumWidth = width
        entityLayout.minimumWidth = width
    }

    // Sizes the editor's content for a song of this width, so the zoom view pans over all of it.
    fun setContentWidth(width: Int) {
        // groupLayout must already exist, so this works only once buildLayout has created it.
        groupLayout.minimumWidth = width
        entityLayout.minimumWidth = width
    }

    // The first instrument is only offered for group 1; instruments that are not loaded
    // but may be obtained are summed up in a single "more" entry.
    fun showInstrumentMenu(group: Int) {
        // group is 0 or 1 and indexes both groupImages and the group's instruments. Each loaded
        // instrument gets an item that runs InstrumentAssigner, and the others are only counted.
        val menu = PopupMenu(this, groupImages[group], pendingActions)
        var first = true
        var moreCount = 0
        for (instrument in Instruments.instruments) {
            // first is true only for Instruments.instruments[0], which is offered only when group
            // is 1.
            if (!first || group == 1) {
                if (instrument.samplesLoaded) {
                    menu.addItem(instrument.iconResId, 8,
                            Keyboard.createTextView(this, instrument.name),
                            InstrumentAssigner(this, group, instrument))
                } else if (instrument.isAvailable && instrument.requiredLevel <= Keyboard.lastSeenTime) {
                    moreCount++
                }
            }
            first = false
        }
        if (moreCount > 0) {
            menu.addItem(R.drawable.empty, 8,
                    Keyboard.createTextView(this, "<b>$moreCount more...</b>"),
                    OpenShopTask(this))
        }
    }

    /**
     * While pendingActions is not empty, its last entry runs instead of leaving. With unsaved
     * changes, a dialog names caption and runs RefreshRunnable on yes, ReloadRunnable on no and
     * NoOpTask on cancel; otherwise the activity handles back the default way.
     */
    override fun onBackPressed() {
       if (pendingActions.size > 0) {
           pendingActions.get(pendingActions.size-1).run()
       } else {
         if (dirty) {
             val dialog = Popup(self,
                     pendingActions,
                     "<b>" + AppUtils.fillTemplate1(
                             Keyboard.getStringResource(R.string.SaveChangesToXX),
                             caption
                     ) +
                             "</b><br>",
                     getStringRes(R.string.Yes),
                     RefreshRunnable(this),
                     getStringRes(R.string.No),
                     ReloadRunnable(this),
                     getStringRes(R.string.Cancel),
                     NoOpTask
             )
             dialog.addImage(
                     self,
                     R.drawable.exit,
                     Keyboard.percentOfWidth(5),
                     Keyboard.percentOfWidth(5)
             )
             dialog.enableBackKey()
             dialog.setDismissOnTouch(self)
         } else super.onBackPressed()
     }

}
    /**
     * Rebuilds the whole layout with orientationChanged true, which rescales gridSize and
     * resolution. The events are kept, and rebuildEntities places the views again at the new
     * scale.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppUtils.log("On Config Changed!")
        Keyboard.updateScreenSize(this, true, false, false)
        buildLayout(true)
    }


    /**
     * One step of an undo list. type is one of UndoHistory's codes, and time, length and tone
     * describe the note. view is mutable so that UndoHistory can point it at a recreated view, and
     * oldgroup and newgroup are read only for the move type.
     */
    data class UndoEvent(val type: Int, val time: Long,
                         val length: Long, val tone: Float,
                         var view: View, val oldgroup: Int = 0,
                         val newgroup: Int = 0)

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        Keyboard.initAll(this)
         setContentView(R.layout.activity_studio)

        /**
         * zoom takes its mirroring sign before anything is laid out.
         */
        zoom = if (!CountryLookup.rightToLeft) 1 else -1

        if (Build.VERSION.SDK_INT > 16) {
              Keyboard.hideSystemUi(this)
        }


        val globalLayout = findViewById<View>(R.id.StudioLayout)!!


           /**
            * InitialFileLoader is registered as a global layout listener on the root, so it is
            * called when the root is laid out.
            */
           globalLayout.viewTreeObserver.addOnGlobalLayoutListener(InitialFileLoader(globalLayout, self))




         KeyboardWidget.remixPending = false
         /**
          * updateGroups comes first, because buildLayout reads selectedGroup.
          */
         updateGroups()
         buildLayout(false)
        /**
         * Building the entities sets dirty, so it is cleared after the layout is built.
         */
        dirty = false

    }

    override fun onPause() {
        AppUtils.log("Main: Pause")
        super.onPause()
        // The app counts as not visible while paused, and as visible again in onResume.
        Keyboard.appVisible = false
        Keyboard.updatePlayTime()
        Keyboard.saveSettings("")
        // Playback stops whenever the activity is paused.
        player.stopPlayback()


        Keyboard.runInBackground(RefreshTaskA(self))
        Keyboard.increaseChannels(RefreshTaskB(self))
    }

    override fun onResume() {
         super.onResume()
         // Each resume records its time, taken from the current uptime.
         Keyboard.lastResumeTime = AppUtils.uptime()
         Keyboard.appVisible = true
         val self: Context = this

         Chat.startNotificationThread(self)

         Keyboard.loadSettings("", false)

          NoOpHelper.attachContext(self)

          // Starts loading the groups' unloaded instruments on another thread.
          runInBackground(self)

         if (Build.VERSION.SDK_INT > 16) {
              Keyboard.hideSystemUi(this)
         }

         Keyboard.updateScreenSize(self, true, true, false)

         // When remixPending is set, it is cleared, and LayoutReadyListener is registered on the
         // root to be called on its next layout.
         if (KeyboardWidget.remixPending) {
             KeyboardWidget.remixPending = false
             AppUtils.log("Remix: Reloading recordings/" + caption)
             val globalLayout = findViewById<View>(R.id.StudioLayout)!!
             globalLayout.viewTreeObserver.addOnGlobalLayoutListener(
                     LayoutReadyListener(globalLayout, this)
             )
         }

    }

    /**
     * Builds the settings popup with three rows: a tempo bar from 0 to 400 with step buttons, the
     * start snap from rangeOptions and the length snap from lengthOptions. The bar starts at
     * player.timeSignature. moveStep and lastClickIndex are clamped into their option ranges and
     * written back before they index the labels.
     */
    fun onSettingsClicked() {
      val self: Context = this
      val settings = Popup(
                self,
                pendingActions,
                "",
          getStringRes(R.string.OK),
              NoOpTaskA
        )
      settings.setDismissOnTouch(self)
      settings.enableBackKey()

        val mainLayout = LinearLayout(self)
        mainLayout.orientation = LinearLayout.VERTICAL

        val heading = Keyboard.createTextView(self, "<b>" + getStringRes(R.string.Settings) + "</b>")
        heading.setPadding(0, 0, 0, dpToPx(5.0))
        mainLayout.addView(heading)

        val layout = TableLayout(self)

        val row = TableRow(self)
        row.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.BeatsPerMinute) + "     "))

        val seekLayout = LinearLayout(self)
        seekLayout.gravity = Gravity.CENTER_VERTICAL

        val seekControl = SeekBar(self)
        val seekText = Keyboard.createScaledTextView(self, "" + player.timeSignature)

        val slowerButton = Button(self)
        slowerButton.text = " ◀ "
        slowerButton.setPadding(dpToPx(4.0), 0, dpToPx(4.0), 0)
        slowerButton.setOnClickListener(SeekBarDecrementClickListener(this, seekControl))

        seekLayout.addView(slowerButton)

        seekControl.max = 400
        seekControl.progress = player.timeSignature
        seekControl.setOnSeekBarChangeListener(SeekBarChangeListener(this, seekText))

        // The seek bar gets a third of the width in landscape and a sixth in portrait.
        if (screenWidth > screenHeight) {
            seekLayout.addView(seekControl, LinearLayout.LayoutParams((0.33 * screenWidth).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            seekLayout.addView(seekControl, LinearLayout.LayoutParams((0.16 * screenWidth).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        if (!CountryLookup.rightToLeft) {
            seekText.setPadding(dpToPx(20.0), 0, 0, 0)
        } else {
            seekText.setPadding(0, 0, dpToPx(20.0), 0)
        }

        seekLayout.addView(seekText)

        val fasterButton = Button(self)
        fasterButton.text = " ▶ "
        fasterButton.setPadding(dpToPx(4.0), 0, dpToPx(4.0), 0)
        fasterButton.setOnClickListener(SeekBarIncrementClickListener(this, seekControl))

        seekLayout.addView(fasterButton)

        row.addView(seekLayout)
        layout.addView(row)

       val row1 = TableRow(self)
        row1.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.SnapInOn) + "    "))

        val ll1 = LinearLayout(self)

        if (moveStep >= rangeOptions.size) moveStep = rangeOptions.size - 1
        if (moveStep < 0) moveStep = 0
        val range = Keyboard.createScaledTextView(self, rangeOptions[moveStep] + " ▾")
        range.isClickable = true
        range.setBackgroundColor(Color.rgb(170, 170, 170))
        range.setPadding(
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f),
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f))
        range.setOnClickListener(PrecisionMenuClickListener(this, range))


        ll1.addView(range)
        row1.addView(ll1)
        layout.addView(row1)


        val row2 = TableRow(self)

        row2.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.NoteLengthAlways) + "    "))
        row2.setPadding(0, dpToPxInt(3), 0, 0)

        val ll2 = LinearLayout(self)

        if (lastClickIndex >= lengthOptions.size) lastClickIndex = lengthOptions.size - 1
        if (lastClickIndex < 0) lastClickIndex = 0

        val range1 = Keyboard.createScaledTextView(self, lengthOptions[lastClickIndex] + " ▾")
        range1.isClickable = true
        range1.setBackgroundColor(Color.rgb(170, 170, 170))
        range1.setPadding(
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f),
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f))
       // The length listener also gets range, the start snap view.
       range1.setOnClickListener(SecondaryPrecisionMenuClickListener(this, range, range1))

        ll2.addView(range1)
        row2.addView(ll2)
        layout.addView(row2)


        mainLayout.addView(layout, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))


        // The two gravity flags share no bits, so adding them gives the same result as combining
        // them with or.
        mainLayout.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL

        mainLayout.setPadding(0, 0, 0, dpToPx(10.0))

        settings.messageLayout.addView(mainLayout,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
        ))

    }

    override  fun onWindowFocusChanged(hasFocus: Boolean) {
        AppUtils.log(if (!hasFocus) "App visible: Studio: Lost Focus." else "App visible: Studio: Got focus.")
    }

    private var lastTone: Float = 0f

    /**
     * Undo and redo stacks in which each entry is one user action, stored as a list of UndoEvent.
     * undo applies a list in order: an update entry deletes its view, a remove entry creates the
     * note again and points every undo entry that named the old view at the new one, and a move
     * entry moves the view back to oldgroup. redo does the reverse, and every push empties the
     * redo stack. buildLayout must set up the four undo and redo icons before any method here
     * runs.
     */
    inner class UndoHistory {

        private var undoStack = ArrayList<ArrayList<UndoEvent>>()
        private var redoStack = ArrayList<ArrayList<UndoEvent>>()

        /**
         * Type codes stored in UndoEvent.type and handed out by the getters below.
         */
        private var updateType = 1
        private var removeType = 2
        private var moveType = 3

        fun getUpdateType(): Int {
            return updateType
        }
        fun getRemoveType(): Int {
            return removeType
        }
        fun getMoveType(): Int {
            return moveType
        }

        /**
         * A new action makes the redo stack stale, so it is emptied and redo shows as disabled.
         */
        fun push(eventlist: ArrayList<UndoEvent>) {
            undoStack.add(eventlist)
            undoDisabledIcon.visibility = View.GONE
            undoEnabledIcon.visibility = View.VISIBLE
            redoStack.clear()
            redoDisabledIcon.visibility = View.VISIBLE
            redoEnabledIcon.visibility = View.GONE
        }

        fun push(event: UndoEvent) {
            push(arrayListOf(event))
        }

        fun undo() {
            if (undoStack.size == 0) return
            clearSelection()
            val eventlist = undoStack.last()
            for (event in eventlist) {
                if (event.type == updateType) {
                    deleteView(event.view)
                } else if (event.type == removeType) {
                    val oldview = event.view
                    event.view =
                        createEntity(
                            event.time,
                            event.length,
                            event.tone,
                            groups[event.view.getTag(R.string.ViewValue) as Int],
                            true
                        )
                    // The recreated note is a new view, so older entries that still hold the
                    // deleted view are pointed at the one on screen.
                    undoStack.forEach { eventlist1 ->
                        eventlist1.forEach {
                            if (it.view == oldview) it.view = event.view
                        }
                    }
                } else if (event.type == moveType) {
                    selectedViews.add(event.view)
                    moveSelectionToGroup(groups[event.oldgroup])
                    selectedViews.clear()
                }
            }
            redoStack.add(eventlist)
            redoDisabledIcon.visibility = View.GONE
            redoEnabledIcon.visibility = View.VISIBLE
            // The list moves to the redo stack, and undo shows as disabled once its stack is
            // empty.
            undoStack.remove(eventlist)
            if (undoStack.size == 0) {
                undoDisabledIcon.visibility = View.VISIBLE
                undoEnabledIcon.visibility = View.GONE
            }
        }

        fun redo() {
            if (redoStack.size == 0) return
            clearSelection()
            val eventlist = redoStack.last()
            for (event in eventlist) {
                if (event.type == updateType) {
                    val oldview = event.view
                    event.view = createEntity(event.time, event.length, event.tone, groups[event.view.getTag(R.string.ViewValue) as Int], true)
                    // Same rewrite as in undo, applied to the redo stack.
                    redoStack.forEach { eventlist1 ->
                        eventlist1.forEach {
                            if (it.view == oldview) it.view = event.view
                        }
                    }
                } else if (event.type == removeType) {
                    deleteView(event.view)
                } else if (event.type == moveType) {
                    selectedViews.add(event.view)
                    moveSelectionToGroup(groups[event.newgroup])
                    selectedViews.clear()
                }
            }
            undoStack.add(eventlist)
            undoDisabledIcon.visibility = View.GONE
            undoEnabledIcon.visibility = View.VISIBLE
            redoStack.remove(eventlist)
            if (redoStack.size == 0) {
                redoDisabledIcon.visibility = View.VISIBLE
                redoEnabledIcon.visibility = View.GONE
            }
        }

        /**
         * Empties both stacks and shows both icons disabled. rebuildEntities calls it on every
         * rebuild.
         */
        fun clear2() {
            undoStack.clear()
            redoStack.clear()
            undoDisabledIcon.visibility = View.VISIBLE
            undoEnabledIcon.visibility = View.GONE
            redoDisabledIcon.visibility = View.VISIBLE
            redoEnabledIcon.visibility = View.GONE
        }
    }

    /**
     * A group of notes: its two instruments, its colour and its effect settings, with its index in
     * groups as the thousands of its channels. The settings are mutable, and updateGroups changes
     * the instruments array in place. Data class equality compares arrays by reference, so two
     * groups are equal only if they share the same instruments array.
     */
    data class Group(val name: String, val instruments: Array<Instruments.Instrument>, val color: Int, var volume: Float, var rotoMode: Int, var rotoStrength: Int, var vibraMode: Int, var vibraStrength: Int, var echoMode: Int, var echoStrength: Int, var fadeMode: Int, var fadeStrength: Int) {
        companion object Palette {
            /**
             * Cycles through seven colours, so index 7 reuses the colour of index 0. A negative
             * index gives 0, a fully transparent colour, because Kotlin's % keeps the sign.
             */
            fun colorAt(n: Int): Int {
                return when (n % 7) {
                    0 -> Color.argb(255, 255, 100, 100)
                    1 -> Color.argb(255, 100, 100, 255)
                    2 -> Color.argb(255, 100, 255, 100)
                    3 -> Color.argb(255, 100, 255, 255)
                    4 -> Color.argb(255, 255, 255, 100)
                    5 -> Color.argb(255, 255, 100, 255)
                    6 -> Color.argb(255, 255, 255, 255)
                    else -> 0
                }
            }
        }
    }

    lateinit var multiselectIcon: View
    /**
     * Set by buildLayout. UndoHistory shows one icon of each pair and hides the other.
     */
    lateinit var undoEnabledIcon: ImageView
    lateinit var undoDisabledIcon: ImageView
    lateinit var redoEnabledIcon: ImageView
    lateinit var redoDisabledIcon: ImageView

}
