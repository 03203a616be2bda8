/*
 * Singleton task that sets chatDelay to 1 and saves the keyboard settings.
 */
package org.obvibex.keyboard

internal object ChatResetKeyboardTask : Runnable {
	override fun run() {
		Keyboard.chatDelay = 1
		Keyboard.saveSettings("")
	}
}
