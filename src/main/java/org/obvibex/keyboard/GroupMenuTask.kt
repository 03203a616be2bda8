/*
 * Opens a popup menu on the hand button that moves the current selection into an existing group or
 * into a new one. The selection is copied before the menu is built, and run clears it straight
 * away. Each menu action therefore restores the copy, records one undo event per entity view,
 * pushes them to the clipboard, and only then calls moveSelectionToGroup.
 */
package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.PopupMenu
import app.util.ResourcesKt.getStringRes

internal class GroupMenuTask(private val studio: Studio) : Runnable {
    override fun run() {
        AppUtils.log("Moving 1 ... selection is " + studio.selectedViews.size)
        // A copy is needed because the selection is cleared at the end of run, before any item can
        // be picked.
        val selection = studio.selectedViews.clone() as HashSet<View>

        val pm = PopupMenu(
            studio, studio.handButton, studio.pendingActions
        )
        // One menu item per group, in list order, followed by a final item for a new group.
        for (group in studio.groups) {
            pm.addItem(0, 0, Keyboard.createScaledTextView(
                studio, group.name, 5.0), {
                studio.selectedViews = selection
                val items = ArrayList<Studio.UndoEvent>()
                for (view in studio.selectedViews)
                {
                    if (view.getTag(R.string.ViewType) == "E") {
                        // Each undo event records the note's group and the target group.
                        items.add(Studio.UndoEvent(studio.getClipboard().getMoveType(), 0, 0, 0.0f, view, view.getTag(R.string.ViewValue) as Int, studio.groups.indexOf(group)))
                    }
                }
                studio.getClipboard().push(items)
                studio.moveSelectionToGroup( group )
            })
        }
        pm.addItem(0, 0, Keyboard.createScaledTextView(
            studio, getStringRes(
                R.string.NewGroup
            ), 5.0
        ), {
            studio.selectedViews = selection
            AppUtils.log("Moving 2 ... selection is " + studio.selectedViews.size)
            // The new group is built with the same arguments as in AddGroupTask, but it is not
            // highlighted.
            studio.groups.add(
                Studio.Group(
                    Keyboard.getStringResource(R.string.Group) + " " + (studio.groups.size + 1),
                    arrayOf(
                        studio.selectedGroup.instruments.get(0),
                        studio.selectedGroup.instruments.get(1)
                    ),
                    Studio.Group.colorAt(studio.groups.size),
                    studio.volume,
                    studio.barWidth,
                    studio.getFadeMin(),
                    studio.actionCount,
                    studio.getPitchMin(),
                    studio.getMinPitch(),
                    studio.getPitchMax(),
                    studio.getMaxPitch(),
                    studio.getLengthMax(),
                )
            )
            val items = ArrayList<Studio.UndoEvent>()
            for (view in studio.selectedViews)
            {
                if (view.getTag(R.string.ViewType) == "E") {
                    // After the add, the new group's index is size - 1, e.g. 5 when there are 6
                    // groups.
                    items.add(Studio.UndoEvent(studio.getClipboard().getMoveType(), 0, 0, 0.0f, view, view.getTag(R.string.ViewValue) as Int, studio.groups.size-1))
                }
            }
            studio.getClipboard().push(items)
            studio.moveSelectionToGroup(studio.groups.last())
        })
        studio.clearSelection()

    }
}
