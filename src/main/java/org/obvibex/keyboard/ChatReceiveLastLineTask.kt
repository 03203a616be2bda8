/*
 * Loads the last chat line of the current room and stores its second element as the helper's
 * syncTime. It then runs the optional callback and clears runningFlag, even when parsing the
 * number throws.
 */
package org.obvibex.keyboard

import app.util.AppUtils

internal class ChatReceiveLastLineTask(private val callback : Runnable?) : Runnable {
	override fun run() {
		val lines : ArrayList<String> = Keyboard.loadChatLines("chat", 1, Chat.helper.currentRoom(), "")
		AppUtils.log("Receiving last chat line of ${Chat.helper.currentRoom()}")
		try {
			if (lines.size > 0) {
				Chat.helper.syncTime = lines[1].toLong()
				AppUtils.log("Checked new Chat: ${Chat.helper.syncTime} with keyboard: ${Keyboard.lastSlot}")		
			}
		} catch (ex : Exception) {
				AppUtils.log(ex.message)
		}
		callback?.run()	
		Chat.helper.runningFlag = false
	}		
}
