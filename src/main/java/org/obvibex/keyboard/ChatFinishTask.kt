/*
 * Runnable that calls finish on the given Chat when it is run.
 */
package org.obvibex.keyboard

internal class ChatFinishTask(private val chat : Chat) : Runnable {
	override fun run() {
		chat.finish()
	}
}
