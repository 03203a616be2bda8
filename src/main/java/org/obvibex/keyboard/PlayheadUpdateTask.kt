package org.obvibex.keyboard

import app.util.AppUtils
import app.util.CountryLookup

internal class PlayheadUpdateTask (private val studio: Studio) : Runnable {
	override fun run() {
		AppUtils.uptime()
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY)
		// Polls every 50 ms and exits once playback stops; each UI update is posted, not run here.
		while (true) {
			Thread.sleep(50)
			if (!studio.engine.playing.get()) {
				break
			}
			studio.runOnUiThread {
				// A loopStart of zero or less leaves the bar where it is.
				if (studio.engine.loopStart > 0) {
					if (!CountryLookup.rightToLeft) {
						studio.playBar.setX(studio.timeToPosition(AppUtils.uptime() - studio.engine.loopStart))
					} else {
						studio.playBar.setX(studio.entityLayout.getWidth() - studio.timeToPosition(AppUtils.uptime() - studio.engine.loopStart))
						}
					}
				}
			}
		}
}
