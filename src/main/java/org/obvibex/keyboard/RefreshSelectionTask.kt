/*
 * Deletes every selected view through deleteView, collects the undo events into a single clipboard
 * push, and then clears the selection.
 */
package org.obvibex.keyboard

internal class RefreshSelectionTask(private val studio: Studio) : Runnable {
    override fun run() {
        val items = ArrayList<Studio.UndoEvent>()
        for (view in studio.selectedViews)
        {
            studio.deleteView(view, items)
        }
        studio.getClipboard().push(items)
        studio.clearSelection()
    }
}
