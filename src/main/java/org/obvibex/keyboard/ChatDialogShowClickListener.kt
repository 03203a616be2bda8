/*
 * Click listener that forwards the click to the panel's onDeleteClicked with the stored context.
 */
package org.obvibex.keyboard

import android.content.Context
import android.view.View

internal class ChatDialogShowClickListener(private val panel : ChartsPanel, private val context : Context) : View.OnClickListener {
	override fun onClick(v : View) {
		panel.onDeleteClicked(context)
	}
}
