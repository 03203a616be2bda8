/*
 * Click listener that calls the panel's updateTitles with all three arguments null.
 */
package org.obvibex.keyboard

import android.view.View

internal class ChatDialogResetClickListener(private val panel : ChartsPanel) : View.OnClickListener {
	override fun onClick(v : View) {
		panel.updateTitles(null, null, null)
	}
}
