/*
 * Loop that drops its thread to minimum priority and, every 50 ms while the player is playing,
 * posts a playhead move to the UI thread; it ends once playing turns false.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import app.util.CountryLookup

internal class PlayheadUpdateTask (private val studio: Studio) : Runnable {
	override fun run() {
		AppUtils.uptime()
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY)
		while (true) {
			Thread.sleep(50)
			if (!studio.player.playing.get()) {
				break
			}
			studio.runOnUiThread {
				// Elapsed time is uptime minus loopStart; with loopStart at zero or below the
				// playhead stays put.
				if (studio.player.loopStart > 0) {
					if (!CountryLookup.rightToLeft) {
						studio.playBalken.setX(studio.timeToPosition(AppUtils.uptime() - studio.player.loopStart))
					} else {
						// In right-to-left layouts the position is measured back from the entity
						// layout's right edge.
						studio.playBalken.setX(studio.entityLayout.getWidth() - studio.timeToPosition(AppUtils.uptime() - studio.player.loopStart))
						}
					}
				}
			}
		}
}
