/*
 * Runnable that scrolls the given ScrollView all the way to its bottom.
 */
package org.obvibex.keyboard

import android.widget.ScrollView

internal class ChatScrollToBottomTask(private val scrollView : ScrollView) : Runnable {
	override fun run() {
		scrollView.fullScroll(ScrollView.FOCUS_DOWN)
	}
}
