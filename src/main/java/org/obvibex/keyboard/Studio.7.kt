/*
 * Runs a recording editor screen. Each recorded note is drawn as a view in entityLayout, and the
 * view's ViewX, ViewY and ViewValue tags are turned back into a time, a pitch-bend rate and a
 * group. findEvents uses these to locate the note's PLAY and STOP events in player.events.
 * Deleting and group moves change those events directly, deletions can add undo entries for
 * timeline, and saveRecording writes the result. The hand menu acts on selectedViews and
 * copiedViews, play toggles the Recorder and a playhead thread, and loading runs on a background
 * thread behind a touch-blocking overlay.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.util.AppUtils
import app.util.Popup
import app.util.PopupMenu
import app.util.S
import app.util.SlidePanel
import kotlin.concurrent.thread
import kotlin.math.abs
import org.obvibex.keyboardpro.R
import java.util.HashSet

class Studio : Activity() {
    private var screenWidth = 0
    lateinit var entityLayout: RelativeLayout
    private lateinit var handButton: ImageView
    lateinit var play: ImageView
    lateinit var playbalken: View
    lateinit var backButton: ImageView

    /**
     * Handed to the PopupMenu in showHandMenu and the Popup in saveRecording; the code here only
     * passes it on.
     */
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Owns the event list that findEvents, deleteView and moveSelectionToGroup read and change,
     * and is what play starts and stops.
     */
    private var player = Recorder(this, Keyboard.soundPlayer, 100)
    /**
     * Refreshed from Keyboard.listRecordings only when saveRecording opens its dialog, and
     * returned as-is by getSavedNames.
     */
    private var history = ArrayList<String>()
    /**
     * Name of the current recording after a named save; while empty, the save dialog proposes a
     * fresh "R n" name.
     */
    private var caption = ""
    private var isReady = false
    private var lastTime = 0L

    // Handling of multiple entities: selection, copy and paste.
    private var selectedViews = HashSet<View>()
    /**
     * The Paste menu item stays disabled while this list is empty.
     */
    private var copiedViews = ArrayList<View>()

    private var timeline = UndoHistory()
    private var groups = ArrayList<Group>()
    private var volume = 1.0f
    /**
     * Set by deleteView and cleared only by a save under a given name in saveRecording.
     */
    private var dirty = false
    private var echoMode = 0
    private var decayRate = 0.05

    private var startRawX2 = 0F

    /**
     * Deletes the events shown by this view and returns them as [start, stop]; either may be null.
     * If batch is not null and a start event was found, an undo entry is added to it.
     */
    fun deleteView(view: View, batch: ArrayList<UndoEvent>?): Array<Recorder.Event?> {
        dirty = true
        val events = findEvents(view)
        if (events[0] != null) {
            AppUtils.log("Deleted Event.")
            // The view is removed only when its start event was found, so a view with no matching
            // PLAY stays on screen even if a stop event is removed.
            player.events.remove(events[0])
            entityLayout.removeView(view)
        }
        if (events[1] != null) {
            AppUtils.log("Deleted Stop Event.")
            player.events.remove(events[1])
        }
        refreshState()
        val first = events[0]
        val second = events[1]
        // The undo length is stop time minus start time, or 0 without a stop: a start at 1200 and
        // a stop at 1500 give 300.
        if (batch != null && first != null) {
            batch.add(
                UndoEvent(timeline.getRemoveType(),
                first.time, if (second != null) second.time - first.time else 0, first.pitchBend, view)
            )
        }
        return arrayOf(events[0], events[1])
    }

    fun showHandMenu() {
        AppUtils.log("Moving 0 ... selection is " + selectedViews.size)
        val menu = PopupMenu(this, handButton, pendingActions)
        var item = menu.addItem(
            R.drawable.copy, 5,
            Keyboard.createSizedTextView(this, S(R.string.Copy), 5.0), CollectSelectionTask(this)
        )
        // Copy, Duplicate, Delete and Move to group are disabled without a selection, Paste
        // without copied views; each item's task is built with this activity.
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.paste, 5,
            Keyboard.createSizedTextView(this, S(R.string.Paste), 5.0), PasteEntitiesTask(this)
        )
        if (copiedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.duplicate, 5,
            Keyboard.createSizedTextView(this, S(R.string.Duplicate), 5.0), MoveSelectionTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            R.drawable.icondelete, 5,
            Keyboard.createSizedTextView(this, S(R.string.Delete), 5.0), RefreshSelectionTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        item = menu.addItem(
            0, 0,
            Keyboard.createSizedTextView(this, S(R.string.MoveToGroup), 5.0), GroupMenuTask(this)
        )
        if (selectedViews.size == 0) menu.disableItem(item)
        AppUtils.log("Doing Hand!")
    }

    fun undo() {
        timeline.undo()
    }

    fun redo() {
        timeline.redo()
    }

    fun getSavedNames(): ArrayList<String> {
        return history
    }

    fun setPlaybackRate(rate: Float) {
        // Stores the rate in volume; play itself passes 1.0f to startPlayback, not this value.
        volume = rate
    }

    private var resolution = 10000
    private var actionCount = 0

    fun setGroupIndex(index: Int) {
        actionCount = index
    }

    fun setMode(mode: Int) {
        echoMode = mode
    }

    fun play(time: Long) {
        var time = time
        AppUtils.log("OnPlay: " + time)
        // Negative start times are clamped, so play(-50) starts at 0.
        if (time < 0) time = 0
        AppUtils.log("On Play: time is: " + time)
        // Acts as a toggle: while playing, a call stops playback and ignores time, parks the
        // playhead off-screen at -30 and hides it.
        if (player.playing.get()) {
            player.stopPlayback()
            play.setImageResource(R.drawable.studioplay)
            playbalken.x = -30F
            playbalken.visibility = View.GONE
        } else {
            player.startPlayback(ResetPlayButtonTask(this), null, false,
            findViewById<View>(R.id.StudioLayout), 1.0f, time)
            play.setImageResource(R.drawable.studiopause)
            playbalken.visibility = View.VISIBLE
            // Ensure it is at front again.
            playbalken.bringToFront()
            // A new playhead thread is started each time playback starts.
            Thread(PlayheadUpdateTask(this)).start()
        }
    }

    fun onTouchScroll(event: MotionEvent) {
        AppUtils.log("Touch: Doing Scrolling!")
    }

    fun loadRecording(thefilename: String) {
        AppUtils.log("Loading $thefilename")
        val backgroundOverlay: View = View(this)
        // The clickable overlay fills the layout (-1 is match parent) and swallows touches during
        // loading; the load task receives it together with the progress panel.
        backgroundOverlay.setClickable(true)
        backgroundOverlay.setBackgroundColor(Color.argb(150, 50, 50, 50))
        backgroundOverlay.setLayoutParams(RelativeLayout.LayoutParams(-1, -1))
        (findViewById<View>(R.id.StudioLayout) as RelativeLayout).addView(backgroundOverlay)
        val progress = SlidePanel(
            this, Keyboard.createTextView2(this, "Loading " + thefilename + "..."),
            5, 20000, SlidePanel.PopupGravity.defaultValue()
        )
        thread(block = RecordingLoadTask(this, thefilename, progress, backgroundOverlay))
    }

    fun moveSelectionToGroup(group: Group) {
        AppUtils.log("Moving an entity with selection " + selectedViews.size)
        // The group's position in groups becomes the channel's thousands part; a group not in the
        // list gives -1.
        val index = groups.indexOf(group)
        for (entity in selectedViews) {
            // Only views tagged "E" have events; other selected views are skipped.
            if (entity.getTag(R.string.ViewType) == "E") {
                val events = findEvents(entity)
                AppUtils.log("Moving an entity..." + events)
                // Move Channel/Group: the group is kept in the thousands of the channel.
                if (events[0] != null) events[0]!!.channel =
                    events[0]!!.channel % 1000 + index * 1000
                if (events[1] != null) events[1]!!.channel =
                    events[1]!!.channel % 1000 + index * 1000
                // The tag must follow the channel, because findEvents compares ViewValue with
                // channel / 1000.
                entity.setTag(R.string.ViewValue, index)
            }
        }
        highlightGroup(group)
        rebuildEntities()
    }

    fun setEnabled(enabled: Boolean) {
        busy = enabled
    }

    private var busy = false

    fun findEvents(view: View): Array<Recorder.Event?> {
        // The tags are cast directly, so a view missing ViewX, ViewY or ViewValue throws instead
        // of returning nulls.
        val px = view.getTag(R.string.ViewX)
        val time = pixelsToTicks(px as Float, 0)
        val py = view.getTag(R.string.ViewY) as Float
        val rate = rateFromY(py, true)
        var startEvent: Recorder.Event? = null
        var stopEvent: Recorder.Event? = null
        // Holds the channel of the latest matched start; a STOP counts only when it has that
        // channel.
        var channel = -1000
        val group = view.getTag(R.string.ViewValue) as Int
        for (event in player.events) {
            if (event.action == Settings2.EventType.PLAY && event.channel / 1000 == group) {
                // Time and rate are compared with a tolerance.
                if (abs(event.time - time) < 5 && abs(event.pitchBend - rate) < .5) {
                    AppUtils.log("FindEvents: Found an event!")
                    startEvent = event
                    channel = event.channel
                } else {
                    AppUtils.log("Found: Wrong rate:" + event.pitchBend + " vs " + rate)
                }
            } else if (event.action == Settings2.EventType.STOP && event.channel == channel) {
                stopEvent = event
                // The scan ends at the first matching STOP, so events after it are never examined.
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
        // With resolution 10000, screenWidth 1000 and decayRate 0.05, tick 5000 maps to 0.5 × 950
        // = 475 pixels.
        val pos = time.toFloat() / resolution
        return pos * (screenWidth * (1.0 - decayRate)).toFloat()
    }

    fun saveRecording(filename: String) {
        // An empty name opens the save dialog; any other name is written at once.
        if (filename == "") {
            // Save-as dialog that asks for a name; the default is the first unused "R n".
            history = Keyboard.listRecordings(this)
            var theFilename: String = caption
            AppUtils.log("Saving... Filename is $theFilename")
            if (theFilename == "") {
                var count: Int = 0
                var valid: Boolean = false
                // Counts up from 1 until no saved name equals "R n": with "R 1" and "R 2" saved,
                // the default is "R 3".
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
            // The save action receives the edit field and the proposed name; Cancel runs
            // NoOpRunnable.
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
                // Input is limited to 30 characters and to what the file name filter accepts.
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
                this, Keyboard.createTextView2(this, AppUtils.FillIn(S(R.string.SavedXX), filename)),
                10, 2000, SlidePanel.PopupGravity.defaultValue())
        }
    }
}
