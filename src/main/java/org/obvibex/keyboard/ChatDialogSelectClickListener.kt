/*
 * Click listener that shows comments for the panel's selected song; index 0 is skipped by the
 * greater-than-zero check, and the context must be an Activity.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.view.View

internal class ChatDialogSelectClickListener(private val panel : ChartsPanel, private val context : Context?) : View.OnClickListener {
	override fun onClick(v : View) {
		if (panel.selectedIndex > 0)
			panel.showComments(context as Activity, panel.songs[panel.selectedIndex])
	}
}
