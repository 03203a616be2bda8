/*
 * Click handler that lists each range option as a popup item anchored on the label. Picking item i
 * stores i in studio.moveStep and shows that option with a trailing marker. getRangeOptions is
 * read again when an item is picked, so the label text comes from the list as it is then.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.PopupMenu

// Shows a popup with the range options and updates the anchor's label on selection.
internal class PrecisionMenuClickListener(
		private val studio: Studio,
		private val label: TextView
	) : View.OnClickListener {

	override fun onClick(v: View) {
		val menu = PopupMenu(studio, label, studio.pendingActions)
		val limit = studio.getRangeOptions().size
		for (i in 0..<limit) {
			val option = studio.getRangeOptions()[i]
			menu.addItem(0, 0, Keyboard.createTextView(studio, option, 5.0), Runnable {
				// Each lambda captures its own loop index, so picking the third item sets moveStep
				// to 2.
				studio.moveStep = i
				AppUtils.log("Setting precision to " + i)
				// The appended character is a small down-pointing triangle.
				label.setText(studio.getRangeOptions()[i] + " \u25BE")
				})
			}
		}

	}
