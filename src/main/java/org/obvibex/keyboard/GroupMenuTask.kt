package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.PopupMenu
import app.util.ResourcesKt.getStringRes

/**
 * Shows a menu with each group plus a new-group entry; picking one moves the selected notes into
 * that group.
 */
internal class GroupMenuTask(private val studio: Studio) : Runnable {
    override fun run() {
        AppUtils.log("Moving 1 ... selection is " + studio.selectedViews.size)
        // A copy is needed because clearSelection runs before any item is picked, and each action
        // puts this copy back.
        val selection = studio.selectedViews.clone() as HashSet<View>

        val pm = PopupMenu(
            studio, Studio.getHandButton(
                studio
            ), studio.pendingActions
        )
        for (group in studio.groups) {
            pm.addItem(0, 0, Keyboard.createScaledTextView(
                studio, group.name, 5.0), {
                studio.selectedViews = selection
                var items = mutableListOf<Studio.UndoEvent>()
                for (view in studio.selectedViews)
                {
                    if (view.getTag(R.string.ViewType) == "E") {
                        // Each undo event records the target group's index for its note.
                        items.add(Studio.UndoEvent( studio.clipboard.sequence, 0, 0, 0.0f, view, studio.groups.indexOf( group) ))
                    }
                }
                studio.clipboard.setItems( items )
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
            // Builds the group the same way as AddGroupTask, so the selected group needs at least
            // two instruments.
            studio.groups.add(
                Studio.Group(
                    Keyboard.getStringResource(R.string.Group) + " " + (studio.groups.size + 1),
                    arrayOf(
                        studio.selectedGroup.instruments.get(0),
                        studio.selectedGroup.instruments.get(1)
                    ),
                    Studio.Group.palette.colorAt(studio.groups.size),
                    studio.zoom,
                    studio.barWidth,
                    studio.fadeMin,
                    studio.barHeight,
                    studio.pitchMin,
                    studio.minPitch,
                    studio.pitchMax,
                    studio.maxPitch,
                    studio.lengthMax,
                )
            )
            var items = mutableListOf<Studio.UndoEvent>()
            for (view in studio.selectedViews)
            {
                if (view.getTag(R.string.ViewType) == "E") {
                    // The new group is last, so its index is size - 1.
                    items.add(Studio.UndoEvent( studio.clipboard.sequence, 0, 0, 0.0f, view, studio.groups.size-1 ))
                }
            }
            studio.clipboard.setItems( items )
            studio.moveSelectionToGroup(studio.groups.last())
        })
        // Runs as soon as the menu is built, not after a choice is made.
        studio.clearSelection()

    }
}
