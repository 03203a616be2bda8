/*
 * Runnable that re-enters multiselect mode with every event view of the selected group selected.
 * It clears the selection, scans the entity layout's children for views tagged with type "E",
 * selects those whose value tag equals the group's index, then toggles the controls just as
 * ShowMainButtonsClickListener does.
 */
package org.obvibex.keyboard

import android.view.View
import app.util.AppUtils
import org.obvibex.keyboardpro.R

internal class RestoreSelectionTask(private val studio: Studio) : Runnable {

	override fun run() {
		studio.clearSelection()
		val groupIndex = studio.groups.indexOf(studio.selectedGroup)
		val limit = studio.entityLayout.childCount
		for (i in 0..<limit) {
			if (studio.entityLayout.getChildAt(i).getTag(R.string.ViewType) == "E") {
				val evtView = studio.entityLayout.getChildAt(i)
				// The tag is compared by equality with an Int, so only a tag holding that same Int
				// matches; the index is -1 if the selected group is not in groups.
				if (studio.entityLayout.getChildAt(i).getTag(R.string.ViewValue) == groupIndex) {
					studio.Select(evtView)
				} else {
					AppUtils.log("Don't select: " + studio.entityLayout.getChildAt(i).getTag(R.string.ViewValue).toString() + " vs " + groupIndex)
				}
				// Checked inside the loop, so the drag button turns visible after the first
				// selected view and is never hidden here.
				if (studio.selectedViews.size > 0) {
					studio.dragButton.setVisibility(View.VISIBLE)
				}
			}
		}
		studio.setEnabled(true)
		studio.multiselect2.setVisibility(View.VISIBLE)
		studio.multiselectButton.setVisibility(View.GONE)
		// Once laid out, the drag button is placed next to the selection.
		studio.entityLayout.getViewTreeObserver().addOnGlobalLayoutListener(LayoutPositionListener(studio.entityLayout, studio))
	}

}
