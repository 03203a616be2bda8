/*
 * Singleton task that sets chatMaxMessages to 1 and saves the keyboard settings.
 */
package org.obvibex.keyboard

internal object ChatDisableKeyboardTask : Runnable {
	override fun run() {
		Keyboard.chatMaxMessages = 1
		Keyboard.saveSettings("")
	}
}
