package org.obvibex.keyboard

import app.util.CountryLookup

internal class PanTask(private val studio: Studio) : Runnable {
	override fun run() {
		var px = -studio.zoomLayout.getPanX ()
		// With invertPan the pan offset is used as is, not negated.
		if (CountryLookup.invertPan) {
			px = studio.zoomLayout.getPanX ()
			}
		studio.setPlaybackRate(studio.pixelsToTicks(px, 0))
	}
}
