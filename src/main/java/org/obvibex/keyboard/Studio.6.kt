/*
 * Lets the user drag recorded note entities around a zoomable timeline grid, either alone or as a
 * selected group moved with a drag handle. A touch-down stores the pointer and view positions.
 * Each move snaps the horizontal offset through ticks and the vertical offset to whole rows, and
 * plays a preview of the new row's pitch whenever the row changes. On release the moved entities
 * are checked against STOP events in the recorder. If any overlaps, everything goes back to its
 * stored position; otherwise the events are rebuilt at the new ticks and rates and pushed to the
 * undo history as one step.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.util.AppUtils
import app.util.CountryLookup
import app.util.SoundPlayer
import app.util.dpToPxInt
import app.util.ui.ZoomView
import org.obvibex.keyboardpro.R
import java.util.ArrayList
import java.util.HashSet
import kotlin.math.abs
import kotlin.math.roundToInt

class Studio : Activity() {

    /**
     * Undo history that receives one list of remove/update pairs per completed move.
     */
    private var timeline: UndoHistory = UndoHistory()

    // View elements.
    lateinit var backButton: ImageView
    lateinit var zoomView: ZoomView
    lateinit var entityLayout: RelativeLayout
    private var actionCount: Int = 0
    private var savedTime: Long = 0
    private var baseY: Double = 0.0
    private var screenHeight: Int = 0
    /**
     * Number of grid rows in the area below baseY; one row is (screenHeight - baseY) / gridSize
     * pixels high.
     */
    private var gridSize: Int = 26
    private var moveStep: Int = 1
    private var isReady: Boolean = false
    /**
     * Recorder whose events list isObstructed scans for STOP events.
     */
    private var player: Recorder = Recorder(this, Keyboard.recorderConfig, 100)
    private var startRawX2: Float = 0f
    private var startViewX: Float = 0f
    private var pivot: Float = 0f
    private var rowMargin: Float = 0f
    /**
     * Set once the current single-pointer gesture has become a drag; later moves then skip the 5dp
     * threshold, and the release rebuilds events.
     */
    private var dragging2 = false
    lateinit var selectedGroup: Group
    private var volume: Float = 1f
    /**
     * Sound ids of the two preview tunes for the current row; they are muted before new ones start
     * and on release.
     */
    private var eventIds: IntArray = IntArray(2) { 0 }
    /**
     * Views in the current selection; their ViewX and ViewY tags hold their positions from before
     * the drag.
     */
    private var selectedViews: HashSet<View> = HashSet()

    // Snap variables.
    private var lastSnapStep: Int = 0

    /**
     * Maps the view's span to a tick range and its y to a rate. It then walks the recorder events
     * until one is a STOP inside (start, end] whose code / 1000 equals the ViewValue tag and whose
     * rate differs by less than 0.5. For example, code 3042 matches instrument 3. The early break
     * assumes events are in ascending time order.
     */
    fun isObstructed(element: View): Boolean {
        var elementX = element.x
        // Mirror the position so the tick conversion gets a left-to-right offset.
        if (CountryLookup.rightToLeft) {
            elementX = (entityLayout.width - element.x - element.width)
        }
        val start = pixelsToTicks(elementX)
        val end = pixelsToTicks(elementX + element.width)
        val rate = rateFromY(element.y, true)
        val instrument = element.getTag(R.string.ViewValue) as Int
        for (e in player.events) {
            if (e.action == Sequencer.EventType.STOP &&
                (e.time > start && e.time <= end) &&
                e.code / 1000 == instrument &&
                abs(e.rate - rate) < 0.5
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

    private var dragging: Boolean = false
    private lateinit var dragButton: ImageView

    /**
     * Returns true only for null input or when a finished drag has been applied; moves, taps and
     * multitouch return false.
     */
    fun onEntityTouch(element: View?, event: MotionEvent?): Boolean {

        if (element == null) {
            return true
        }
        if (event == null) {
            return true
        }

        // Height of one grid row in pixels.
        val height = ((screenHeight - baseY) / gridSize)

        AppUtils.log("Pointer count" + event.pointerCount)
        // A second pointer turns the gesture into a scroll. dragging stays set until a
        // single-pointer release, so no entity moves in the meantime.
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
                    // pivot and rowMargin hold the raw pointer y and the view y at touch-down, the
                    // vertical counterparts of startRawX2 and startViewX.
                    pivot = event.rawY
                    startViewX = element.x
                    rowMargin = element.y
                }

                MotionEvent.ACTION_MOVE -> run {
                    AppUtils.log("Click Move")
                    val elementX = event.rawX - startRawX2
                    // Raw pixels are divided by the zoom to get layout pixels, converted to ticks
                    // in moveStep units and back to pixels, so base is the horizontal offset
                    // snapped to the tick grid.
                    val ticks = pixelsToTicks(elementX / zoomView.realZoom, moveStep)
                    val base = timeToPosition(ticks)
                    // Vertical offset in layout pixels. The next step truncates it toward zero to
                    // whole rows: with height 40, an offset of 95 becomes 80 and -95 becomes -80.
                    val elementY = (((event.rawY - pivot).toFloat()) / zoomView.realZoom)
                    // Snap the vertical offset to whole grid rows.
                    val yPos = ((elementY / height).toInt() * height).toFloat()
                    AppUtils.log("Click Move: Event RawX was ${event.rawX}")
                    // The 5dp threshold keeps a tap from moving anything; once past it, dragging2
                    // is set and every later move applies.
                    if (dragging2 || abs(base) > dpToPxInt(5) || abs(yPos) > dpToPxInt(5)) {
                        // Starts high so the loop leaves the topmost y of the moved views, whose
                        // row sets the previewed pitch.
                        var smallesty: Float = 10000f
                        // An unselected entity moves alone from its touch-down position; a
                        // selected one, or the drag handle, moves the whole selection.
                        if (!selectedViews.contains(element) && element != dragButton) {
                            element.x = startViewX + base
                            AppUtils.log("Entity X is " + element.x)
                            element.y = rowMargin + yPos
                            smallesty = element.y
                        } else {
                            for (entity in selectedViews) {
                                // Starts from the stored ViewX tag, which holds a left-to-right
                                // position, mirrors it across the layout width in right-to-left
                                // layouts, then adds the snapped offset.
                                entity.x = (if (CountryLookup.leftToRight)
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
                            // The drag handle moves by the same offsets from its stored tag
                            // position.
                            val elementX = if (CountryLookup.leftToRight)
                                dragButton.getTag(R.string.ViewX) as Float
                            else
                                entityLayout.width.toFloat() - (dragButton.getTag(R.string.ViewX) as Float)
                            dragButton.x = elementX + base
                            dragButton.y = (dragButton.getTag(R.string.ViewY) as Float) + yPos
                            AppUtils.log("Smallesty was $smallesty")
                        }
                        // The note played is this step plus Keyboard.chatPosition.
                        val noteStep = rateFromY(smallesty, true).roundToInt()
                        // The preview only restarts when the snapped row changes, so moving within
                        // one row does not retrigger sound.
                        if (noteStep != lastSnapStep) {
                            SoundPlayer.mute(eventIds[0])
                            SoundPlayer.mute(eventIds[1])
                            // The same note is played on Instruments entries 0 and 1 at the
                            // current volume.
                            eventIds[0] = Instruments.Tune(
                                (noteStep + Keyboard.chatPosition),
                                0,
                                org.obvibex.keyboard.Instruments[0],
                                1,
                                volume,
                            ).play()
                            eventIds[1] = Instruments.Tune(
                                (noteStep + Keyboard.chatPosition),
                                0,
                                org.obvibex.keyboard.Instruments[1],
                                1,
                                volume,
                            ).play()
                            lastSnapStep = noteStep
                        }

                        dragging2 = true
                    }
                    // Moves never consume the event.
                    return false
                }

                MotionEvent.ACTION_UP -> run {
                    AppUtils.log("Click Up")
                    // Only a release that ends a drag commits a result; a plain tap returns false
                    // below.
                    if (dragging2) {
                        AppUtils.log("Consumed!")
                        dragging2 = false
                        SoundPlayer.mute(eventIds[0])
                        SoundPlayer.mute(eventIds[1])
                        // Move all selected entities together.
                        if (selectedViews.contains(element) || element == dragButton) {
                            // Collects the old events of each selected entity of type E, keeping
                            // the same index in selectedEvents and selectedEntities so they pair
                            // up below; views of other types are skipped.
                            val selectedEvents: ArrayList<Array<Recorder.Event?>> =
                                ArrayList<Array<Recorder.Event?>>()
                            val selectedEntities = ArrayList<View>()
                            for (entity in selectedViews) {
                                if (entity.getTag(R.string.ViewType) == "E") {
                                    selectedEvents.add(findEvents(entity))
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
                            // The selection is emptied before rebuilding; entities returned by
                            // restoreEntity are passed to Select again.
                            selectedViews.clear()
                            if (!isAllowed) {
                                // Put every entity back at its stored position.
                                for (entity in 0..<selectedEvents.size) {
                                    // On a blocked move, each entity is rebuilt from its old
                                    // events at the tick and rate of its stored tag position.
                                    val elementX = selectedEntities[entity].getTag(R.string.ViewX) as Float
                                    val start2x = pixelsToTicks(elementX)
                                    val start2y = rateFromY(selectedEntities[entity].getTag(R.string.ViewY) as Float, true)
                                    val original2 = restoreEntity(selectedEvents[entity][0], selectedEvents[entity][1], start2x, start2y, selectedGroup)
                                    if (original2 != null) Select(original2)
                                }
                                // Puts the drag handle back at its stored position, mirrored in
                                // right-to-left layouts.
                                dragButton.x = if (!CountryLookup.rightToLeft) (dragButton.getTag(R.string.ViewX) as Float) else (entityLayout.getWidth().toFloat() - (dragButton.getTag(R.string.ViewX) as Float))
                                dragButton.y = (dragButton.getTag(R.string.ViewY) as Float)
                            } else {
                                // Each rebuilt entity adds a remove entry for its old time, rate
                                // and view and an update entry for its new tick, rate and view.
                                // The whole list is pushed as one undo step.
                                val undoEvents = ArrayList<UndoEvent>()

                                for (events in 0..<selectedEvents.size) {
                                    // Converts the dropped x back to a left-to-right offset before
                                    // turning it into ticks.
                                    val newX = (if (!CountryLookup.rightToLeft) selectedEntities[events].x else (entityLayout.width.toFloat() - selectedEntities[events].x - selectedEntities[events].width))
                                    val start = pixelsToTicks(newX)
                                    val rate = rateFromY(selectedEntities[events].y, true)
                                    val entity = restoreEntity(selectedEvents[events][0], selectedEvents[events][1], start, rate, selectedGroup)
                                    entity?.let { Select(it) }
                                    // Record the move for undo.
                                    val g0 = selectedEvents[events][0]?.time
                                    val g1 = selectedEvents[events][1]?.time
                                    if (g0 != null && entity != null) {
                                        // d is the span from the first to the second event, for
                                        // example 480 to 960 gives 480, or 0 when there is no
                                        // second event. Entities without a first event, or whose
                                        // rebuild returned null, add no undo entries.
                                        val d: Long = (g1?.minus(g0)) ?: 0
                                        undoEvents.add(UndoEvent(timeline.removeType, selectedEvents[events][0]!!.time, d, selectedEvents[events][0]!!.rate, selectedEntities[events]))
                                        undoEvents.add(UndoEvent(timeline.updateType, pixelsToTicks(newX), d, rateFromY(selectedEntities[events].y, true), entity))
                                    }
                                }
                                timeline.push(undoEvents)
                                val dragX = if (!CountryLookup.rightToLeft) dragButton.x else (entityLayout.width.toFloat() - dragButton.x)
                                // Stores the handle's new position as the base for the next drag.
                                dragButton.setTag(R.string.ViewX, dragX)
                                dragButton.setTag(R.string.ViewY, dragButton.y)
                            }
                        } else {
                            AppUtils.log("Selected Entities didn't contain the element.")
                            // Get the events associated to the Element.
                            val currentEntry = findEvents(element)
                            // Check if the the Element is moved over a Stop Element as well.
                            if (isObstructed(element)) {
                                AppUtils.log("Stop Event in l!")
                                // A blocked single entity is rebuilt at its stored tag position,
                                // and the gesture ends there.
                                val start2x = pixelsToTicks(element.getTag(R.string.ViewX) as Float)
                                val start2y = rateFromY(element.getTag(R.string.ViewY) as Float, true)
                                restoreEntity(currentEntry[0], currentEntry[1], start2x, start2y, selectedGroup)
                                refreshEntities()
                                return true
                            } else {
                                AppUtils.log("No stop event in l!")
                                // When unblocked, the entity is rebuilt at the dropped position,
                                // converted to a left-to-right offset.
                                val newX = (if (!CountryLookup.rightToLeft) element.x else (entityLayout.getWidth() - element.x - element.width))
                                val startX = pixelsToTicks(newX)
                                val startY = rateFromY(element.y, true)
                                val entity = restoreEntity(currentEntry[0], currentEntry[1], startX, startY, selectedGroup)

                                // Record the move for undo.
                                val g0 = currentEntry[0]?.time
                                val g1 = currentEntry[1]?.time
                                if (g0 != null && entity != null) {
                                    val d: Long = (g1?.minus(g0)) ?: 0
                                    val events = arrayOf(UndoEvent(timeline.removeType, currentEntry[0]!!.time, d, currentEntry[0]!!.rate, element), UndoEvent(timeline.updateType, pixelsToTicks(newX), d, rateFromY(element.y, true), entity))
                                    AppUtils.log("Undo: Put in ${events.size} events.")
                                    // A single move is pushed as a one-step pair, but only when
                                    // the first event existed and the rebuild returned an entity.
                                    timeline.push(events.toCollection(ArrayList()))
                                }
                            }
                        }
                        refreshEntities()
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
}
