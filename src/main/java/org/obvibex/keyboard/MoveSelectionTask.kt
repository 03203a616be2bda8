/*
 * Recreates the selected entity views later in time, shifted by the length of the selection. It
 * measures the selection's span in layout pixels and turns it into a tick shift rounded to whole
 * steps of 240000 / timeSignature. Each entity is rebuilt at its own time plus that shift in the
 * selected group. The drag button then moves by the same amount, the undo events are pushed, and
 * the new views replace the selection.
 */
package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.CountryLookup

internal class MoveSelectionTask(
     private val studio: Studio
) : Runnable {
    override fun run() {
        // -1 marks an unset bound, so the first entity view sets both firstX and lastX.
        var firstX = -1f
        var lastX = -1f
        val newSelection = HashSet<View>()
        for (view in studio.selectedViews)
        {
            if (view.getTag(R.string.ViewType) == "E")
            {
                val vw = view
                var viewX = vw.x
                // In right-to-left layouts x is mirrored, e.g. layout width 1000, x 700 and view
                // width 50 give 250, so the bounds follow time order.
                if (CountryLookup.rightToLeft)
                    viewX =  studio.entityLayout.width - vw.x - vw.width
                if (viewX < firstX || firstX < 0)
                    firstX = viewX
                if (viewX + vw.width > lastX || lastX < 0)
                    lastX = viewX + vw.width
            }
        }
        // shift by the selection's length, rounded up to a multiple of 240000 / timeSignature ticks
        val distance = (studio.pixelsToTicks(lastX - firstX) / (240000/studio.player.timeSignature.toDouble())).toInt() + 1
        // Example: timeSignature 4 gives steps of 60000 ticks; a 130000-tick span gives 2 whole
        // steps, plus 1 is 3, so the shift is 180000 ticks. An exact 120000 also gives 3 steps.
        val distanceAdjusted = distance *(240000/studio.player.timeSignature.toDouble())
        AppUtils.log("Raw distance was" + ((studio.pixelsToTicks(lastX - firstX) / (240000/studio.player.timeSignature.toDouble())).toInt() + 1))
        AppUtils.log("We multiply distance with " + (240000/studio.player.timeSignature.toDouble()) )
        AppUtils.log("Distance was " + studio.pixelsToTicks(lastX - firstX) + " so " + ((studio.pixelsToTicks(lastX - firstX) / (240000/studio.player.timeSignature.toDouble())).toInt() + 1 * (240000/studio.player.timeSignature.toDouble())))
        val newItems = ArrayList<Studio.UndoEvent>()
        for (view in studio.selectedViews)
        {
            if (view.getTag(R.string.ViewType) == "E")
            {

                val vw2 = view.x
                val vw3 = view.width
                var vw4 = vw2
                if (CountryLookup.rightToLeft)
                {
                    vw4 = studio.entityLayout.width - vw2 - vw3
                }
                AppUtils.log("Entity X in selected entity is " + view.x + " of " + studio.entityLayout.width + " and " + view.width + " so " + vw4)
                val events = studio.findEvents(view)
                // Each entity keeps its rate from its y position, and the undo events for it are
                // added to newItems.
                val v = studio.restoreEntity(
                    events[0], events[1],
                    studio.pixelsToTicks(vw4) + distanceAdjusted.toLong(), studio.rateFromY(view.y, true),
                    studio.selectedGroup, newItems
                )
                if (v != null)
                    newSelection.add(v)
            }
        }
        // The button moves right by the shift, or left in right-to-left layouts, while its ViewX
        // tag always grows by the same pixel amount.
        if (!CountryLookup.rightToLeft)
            studio.dragButton.setX(studio.dragButton.x + studio.timeToPosition(distanceAdjusted.toLong()))
        else
            studio.dragButton.setX(studio.dragButton.x - studio.timeToPosition(distanceAdjusted.toLong()))
        studio.dragButton.setTag(R.string.ViewX, (studio.dragButton.getTag(R.string.ViewX) as Float) + studio.timeToPosition(distanceAdjusted.toLong()))
        studio.getClipboard().push(newItems)
        for (view in studio.selectedViews) {
            if (view.getTag(R.string.ViewType) == "E") {
                // The original views are repainted in the color of the group index held in their
                // ViewValue tag, before the selection is replaced by the new views.
                view.setBackgroundColor(Studio.Group.colorAt(view.getTag(R.string.ViewValue) as Int))
            }
        }

        studio.selectedViews.clear()
        for (item in newSelection)
            studio.Select(item)

    }
}
