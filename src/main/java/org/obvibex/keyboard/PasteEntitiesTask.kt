package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.Config
import app.util.ResourcesKt.dpToPxInt

/**
 * Recreates the views gathered by CollectSelectionTask at the visible edge of the pan view and
 * selects the copies.
 */
internal class PasteEntitiesTask(private val studio: Studio) : Runnable {
    override fun run() {
        val newItems = mutableListOf<Studio.UndoEvent>()
        var newSelection = mutableListOf<View>()
        studio.clearSelection()
        // -1 means no time has been seen yet; the result is the earliest first-event time among
        // the copied pairs.
        var minTime : Long = -1
        for (pair in studio.instrumentPairs)
        {
            var e = pair[0]
            if (e != null) {
                if (e.time < minTime || minTime == -1.toLong())
                    minTime = e.time
            }
        }
        // The sign of the pan offset depends on Config.flipped.
        var offset =  -studio.panView().getPanX()
        if (Config.flipped)
            offset = studio.panView().getPanX()
        var maxOffset = 0.0f
        var maxY = 0.0f
        // Tick shift that moves the earliest note to the visible edge; it is added to each note's
        // own tick below.
        val offsetTime = studio.pixelsToTicks(offset - studio.timeToPosition(minTime), studio.quantize)
        AppUtils.log("Offset from x: " + offset + " to " + studio.timeToPosition(minTime) + " so " + offsetTime)
        // pendingViews and instrumentPairs are filled together, so index i of one matches index i
        // of the other.
        for (i in 0 until studio.pendingViews.size)
        {
            var x = studio.pendingViews[i].x
            if (Config.flipped)
                // In the flipped layout x is measured from the right edge.
                x = studio.entityLayout.width - studio.pendingViews[i].x - studio.pendingViews[i].width
            var y = studio.pendingViews[i].y
            if (x > maxOffset)
                maxOffset = x
            if (y > maxY)
                maxY = y
            val view = studio.restoreEntity(
                studio.instrumentPairs[i][0], studio.instrumentPairs[i][1],
                studio.pixelsToTicks(x) + offsetTime, Studio.rateFromYStatic(studio,
                    studio.pendingViews[i].y, true),
                studio.selectedGroup, newItems)
            if (view != null)
                newSelection.add(view)
        }
        AppUtils.log("SelectionMax was ")
        // The drag button sits 5dp past the rightmost pasted start, shifted like the notes.
        Studio.getDragButton(studio).setTag(R.string.ViewX, maxOffset + dpToPxInt(5) + studio.timeToPosition(offsetTime))
        if (Config.leftAligned)
            Studio.getDragButton(studio).setX(maxOffset + dpToPxInt(5) + studio.timeToPosition(offsetTime))
        else
            Studio.getDragButton(studio).setX(studio.entityLayout.width - maxOffset - dpToPxInt(5) - studio.timeToPosition(offsetTime))
        studio.clipboard.setItems( newItems )
        for (item in newSelection)
            studio.Select(item)
        Studio.getDragButton(studio).setVisibility(View.VISIBLE)
        // Emptying both lists means the next collect starts fresh.
        studio.pendingViews.clear()
        studio.instrumentPairs.clear()
    }
}
