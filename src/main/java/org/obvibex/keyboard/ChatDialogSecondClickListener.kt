/*
 * Click listener that opens the panel's song menu, anchored to the panel's current downloadButton,
 * with no song argument.
 */
package org.obvibex.keyboard

import android.content.Context
import android.view.View

internal class ChatDialogSecondClickListener(private val panel : ChartsPanel, private val context : Context) : View.OnClickListener {
	override fun onClick(v : View) {
		panel.showSongMenu(context, null, panel.downloadButton)
	}
}
