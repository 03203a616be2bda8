/*
 * Click listener that runs the stored remove task, which detaches its view.
 */
package org.obvibex.keyboard

import android.view.View

internal class ChatRunnableClickListener(private val task : ChatRemoveViewTask) : View.OnClickListener {
	override fun onClick(view : View) {
		task.run()
	}
}
