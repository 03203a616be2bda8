/*
 * Removes the view from its container, first dropping itself from the helper's closeList so the
 * list no longer holds it.
 */
package org.obvibex.keyboard

import android.view.ViewGroup
import android.widget.RelativeLayout

class ChatRemoveViewTask internal constructor(private val container : ViewGroup, private val view : RelativeLayout) : Runnable {
	override fun run() {
		Chat.helper.closeList.remove(this)
		container.removeView(view)
	}
}
