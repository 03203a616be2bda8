/*
 * Runnable that forwards to the studio's onSettingsClicked handler.
 */
package org.obvibex.keyboard

internal class SettingsClickTask(private val studio: Studio) : Runnable {
	override fun run() {
		studio.onSettingsClicked()
	}
}
