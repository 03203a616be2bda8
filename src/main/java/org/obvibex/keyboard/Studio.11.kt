/*
 * Holds the state of an editing activity and an undo/redo history that replays recorded edits
 * against the activity's views. UndoHistory keeps each action's events as one batch and moves
 * batches between an undo stack and a redo stack. Each move also switches which icon of an
 * enabled/disabled pair is visible. Group describes a named instrument set with volume and effect
 * settings, and its Palette companion picks a colour from an index. The four icon views must be
 * assigned before any UndoHistory method that changes visibility is called.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import org.obvibex.keyboardpro.R

class Studio : Activity() {

    private var barWidth: Int = 0

    private var resolution: Int = 16

    lateinit var entitiesContainer: RelativeLayout

    private lateinit var multiselectButton: ImageView

    private lateinit var dragButton: ImageView

    private var lastTone: Float = 0f

    private var lastTime: Long = 0

    /**
     * Undo and redo go through each batch's events in stored order, not reversed, and then move
     * the whole batch to the other stack.
     */
    inner class UndoHistory {

        /**
         * Each inner list is one batch of events that undo or redo apply together.
         */
        private var undoStack = ArrayList<ArrayList<UndoEvent>>()
        private var redoStack = ArrayList<ArrayList<UndoEvent>>()

        /**
         * These codes are compared with UndoEvent.type. An event with any other code is skipped,
         * but its batch still moves between stacks.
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
         * A new batch empties the redo stack, so anything undone before this push can no longer be
         * redone.
         */
        fun push(eventlist: ArrayList<UndoEvent>) {
            undoStack.add(eventlist)
            undoDisabledIcon.visibility = View.GONE
            undoEnabledIcon.visibility = View.VISIBLE
            redoStack.clear()
            redoDisabledIcon.visibility = View.VISIBLE
            redoEnabledIcon.visibility = View.GONE
        }

        /**
         * Wraps one event as a one-element batch.
         */
        fun push(event: UndoEvent) {
            push(arrayListOf(event))
        }

        fun undo() {
            // On an empty stack this returns before the selection or the icons are touched.
            if (undoStack.size == 0) return
            clearSelection()
            val eventlist = undoStack.last()
            for (event in eventlist) {
                // An update is undone by deleting its view. A removal is undone by recreating an
                // entity from the stored time, length and tone, in the group indexed by the old
                // view's ViewValue tag.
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
                    // The recreated view is a new object, so every undo-stack event that pointed
                    // at the old view is repointed to it. Older batches then act on the view now
                    // on screen.
                    undoStack.forEach { eventlist1 ->
                        eventlist1.forEach {
                            if (it.view == oldview) it.view = event.view
                        }
                    }
                } else if (event.type == moveType) {
                    // Only this view is selected, so moveSelectionToGroup moves it alone back to
                    // oldgroup.
                    selectedViews.add(event.view)
                    moveSelectionToGroup(groups[event.oldgroup])
                    selectedViews.clear()
                }
            }
            // The same list object is moved, not copied, so view replacements made above stay with
            // it.
            redoStack.add(eventlist)
            redoDisabledIcon.visibility = View.GONE
            redoEnabledIcon.visibility = View.VISIBLE
            undoStack.remove(eventlist)
            // The undo icons switch to disabled only once the stack is empty.
            if (undoStack.size == 0) {
                undoDisabledIcon.visibility = View.VISIBLE
                undoEnabledIcon.visibility = View.GONE
            }
        }

        /**
         * Mirrors undo: an update is recreated, a removal is deleted again, and a move goes to
         * newgroup.
         */
        fun redo() {
            if (redoStack.size == 0) return
            clearSelection()
            val eventlist = redoStack.last()
            for (event in eventlist) {
                if (event.type == updateType) {
                    val oldview = event.view
                    event.view = createEntity(event.time, event.length, event.tone, groups[event.view.getTag(R.string.ViewValue) as Int], true)
                    // Repoints redo-stack events from the replaced view to the new one.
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
         * Drops all history from both stacks and shows both disabled icons.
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
     * The generated equals and hashCode compare the instruments array by reference, not by
     * content.
     */
    data class Group(val name: String, val instruments: Array<Instruments.Instrument>, val color: Int, var volume: Float, var rotomode: Int, var rotostrength: Int, var vibramode: Int, var vibrastrength: Int, var echomode: Int, var echostrength: Int, var fademode: Int, var fadestrength: Int) {
        companion object Palette {
            /**
             * Cycles through seven opaque colours. For example, n = 9 gives 9 % 7 = 2, so
             * argb(255, 100, 255, 100). A negative n gives a negative remainder, such as -1 % 7 =
             * -1, and returns 0.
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

    lateinit var clearButton: ImageView

    lateinit var multiselectIcon: View
    /**
     * The icons work in enabled/disabled pairs, and UndoHistory shows exactly one icon of each
     * pair.
     */
    lateinit var undoEnabledIcon: ImageView
    lateinit var redoEnabledIcon: ImageView
    lateinit var undoDisabledIcon: ImageView
    lateinit var redoDisabledIcon: ImageView

}
