/*
 * Runnable that holds the context, reason text and ban details, and passes them all to
 * Chat.helper.openChat when it is run.
 */
package org.obvibex.keyboard

import android.content.Context

internal class ChatSendLineTask(private val context : Context?, private val list : ArrayList<Runnable>, private val reason : String, private val chat : Chat?, private val bdv : String, private val bid : Long, private val bannedName : String) : Runnable {
	override fun run() {
		Chat.helper.openChat(context, list, reason, chat, bdv, bid, bannedName)
	}
}
