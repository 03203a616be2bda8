/*
 * Click handler that leaves multiselect mode. It calls setEnabled(false) on the studio, hides both
 * multiselect2 and multiselectLayout, shows multiselectButton again and then clears the selection.
 */
package org.obvibex.keyboard

import android.view.View

internal class HideMainButtonsClickListener(private val studio: Studio) : View.OnClickListener {
	override fun onClick(v: View) {
		studio.setEnabled(false)
		studio.multiselect2.setVisibility(View.GONE)
		studio.multiselectButton.setVisibility(View.VISIBLE)
		studio.multiselectLayout.setVisibility(View.GONE)
		studio.clearSelection()
		}
	}
