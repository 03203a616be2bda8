package org.obvibex.keyboard

/**
 * Deletes every selected view, stores their undo events in the clipboard, then empties the
 * selection.
 */
internal class RefreshSelectionTask(private val studio: Studio) : Runnable {
    override fun run() {
        var items = mutableListOf<Studio.UndoEvent>()
        for (view in studio.selectedViews)
        {
            studio.deleteView(view, items)
        }
        studio.clipboard.setItems( items )
        studio.clearSelection()
    }
}
