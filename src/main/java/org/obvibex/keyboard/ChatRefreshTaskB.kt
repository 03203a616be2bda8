/*
 * Timer task that refreshes the layout of the parent task's chat.
 */
package org.obvibex.keyboard

import java.util.TimerTask

class ChatRefreshTaskB internal constructor(private val parent : ChatRefreshTask) : TimerTask() {
	override fun run() {
		Chat.refreshLayout(parent.chat)
	}		
}
