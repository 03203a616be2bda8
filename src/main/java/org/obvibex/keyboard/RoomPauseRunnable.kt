/*
 * Runnable that opens the chat tutorial through Room2.openChatTutorial.
 */
package org.obvibex.keyboard

internal object RoomPauseRunnable : Runnable {
    override fun run() {
        Room2.openChatTutorial()
    }
}
