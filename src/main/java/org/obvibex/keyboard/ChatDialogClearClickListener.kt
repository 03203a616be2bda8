/*
 * Click listener that calls the panel's onRatePlusClicked with all arguments null.
 */
package org.obvibex.keyboard

import android.view.View

internal class ChatDialogClearClickListener(private val panel : ChartsPanel) : View.OnClickListener {
	override fun onClick(v : View) {
		panel.onRatePlusClicked(null, null, null)
	}
}
