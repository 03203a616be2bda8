/*
 * Places the entities gathered by CollectSelectionTask at the current pan position. It finds the
 * earliest start among the first events of the stored pairs and computes a quantized tick offset
 * from that time to the pan position. Each pending view is then recreated at its own time plus
 * that offset in the selected group. The new views become the selection, the drag button is placed
 * past the rightmost pasted view, and both pending lists are emptied.
 */
package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.CountryLookup
import app.util.ResourcesKt.dpToPxInt

internal class PasteEntitiesTask(private val studio: Studio) : Runnable {
    override fun run() {
        val newItems = ArrayList<Studio.UndoEvent>()
        var newSelection = mutableListOf<View>()
        studio.clearSelection()
        // -1 means no start has been seen yet; pairs whose first event is null are skipped.
        var minTime : Long = -1
        for (pair in studio.getInstrumentPairs())
        {
            var e = pair[0]
            if (e != null) {
                if (e.time < minTime || minTime == -1.toLong())
                    minTime = e.time
            }
        }
        // The sign of the pan offset depends on the layout direction.
        var offset =  -studio.zoomView.getPanX()
        if (CountryLookup.rightToLeft)
            offset = studio.zoomView.getPanX()
        var maxOffset = 0.0f
        var maxY = 0.0f
        // Example: a pan x of -500 gives an offset of 500; with minTime at 200 px, the 300 px
        // difference becomes ticks at the current quantize.
        val offsetTime = studio.pixelsToTicks(offset - studio.timeToPosition(minTime), studio.getQuantize())
        AppUtils.log("Offset from x: " + offset + " to " + studio.timeToPosition(minTime) + " so " + offsetTime)
        // Pending views and instrument pairs are read at the same index, so the two lists must
        // keep the same length and order.
        for (i in 0 until studio.getPendingViews().size)
        {
            var x = studio.getPendingViews()[i].x
            if (CountryLookup.rightToLeft)
                x = studio.entityLayout.width - studio.getPendingViews()[i].x - studio.getPendingViews()[i].width
            var y = studio.getPendingViews()[i].y
            if (x > maxOffset)
                maxOffset = x
            if (y > maxY)
                maxY = y
            val view = studio.restoreEntity(
                studio.getInstrumentPairs()[i][0], studio.getInstrumentPairs()[i][1],
                studio.pixelsToTicks(x) + offsetTime, studio.rateFromY(
                    studio.getPendingViews()[i].y, true),
                studio.selectedGroup, newItems)
            if (view != null)
                newSelection.add(view)
        }
        AppUtils.log("SelectionMax was ")
        // The tag stores the position 5 dp past the rightmost x plus the paste shift, and the
        // button's x mirrors it from the layout width in right-to-left layouts.
        studio.dragButton.setTag(R.string.ViewX, maxOffset + dpToPxInt(5) + studio.timeToPosition(offsetTime))
        if (!CountryLookup.rightToLeft)
            studio.dragButton.setX(maxOffset + dpToPxInt(5) + studio.timeToPosition(offsetTime))
        else
            studio.dragButton.setX(studio.entityLayout.width - maxOffset - dpToPxInt(5) - studio.timeToPosition(offsetTime))
        studio.getClipboard().push(newItems)
        for (item in newSelection)
            studio.Select(item)
        studio.dragButton.setVisibility(View.VISIBLE)
        studio.getPendingViews().clear()
        studio.getInstrumentPairs().clear()
    }
}
