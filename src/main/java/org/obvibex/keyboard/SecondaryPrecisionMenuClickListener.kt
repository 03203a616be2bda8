/*
 * Click handler that builds a popup of the length options; picking item i stores i in
 * studio.lastClickIndex and sets the label to that option plus a down-pointing triangle.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.PopupMenu

internal class SecondaryPrecisionMenuClickListener(
		private val studio: Studio,
		private val anchor: TextView,
	 	private val label: TextView
	) : View.OnClickListener {
	override fun onClick(v: View) {
		// The menu is anchored to one view while another is relabelled.
		val menu = PopupMenu(studio, anchor, studio.pendingActions)
		val limit = studio.getLengthOptions().size
		for (i in 0..< limit) {
			val option = studio.getLengthOptions()[i]
			menu.addItem(0, 0, Keyboard.createTextView(studio, option, 5.0), Runnable {
				// Each lambda keeps its own i, so choosing the second item stores 1.
				studio.lastClickIndex = i
				AppUtils.log("Setting precision to $i")
				// The options list is read again at selection time, not taken from the option
				// captured while building.
				label.setText(studio.getLengthOptions()[i] + " \u25BE")
				})
			}
		}


	}
