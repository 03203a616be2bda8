/*
 * Moves the selected entity views into the studio's pending views, stores the events found for
 * each one, and then clears the selection.
 */
package org.obvibex.keyboard

import org.obvibex.keyboardpro.R

internal class CollectSelectionTask(private val studio: Studio) : Runnable {
    override fun run() {

        for (view in studio.selectedViews)
        {
            if (view.getTag(R.string.ViewType) == "E"  )
            {
                studio.getPendingViews().add(view)
                // Pending views and instrument pairs are appended together, so entries at the same
                // index belong to the same view.
                studio.getInstrumentPairs().add(studio.findEvents(view))
            }
        }
        studio.clearSelection()
    }
}
