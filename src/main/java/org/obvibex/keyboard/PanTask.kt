package org.obvibex.keyboard

import app.util.CountryLookup

internal class PanTask(private val studio: Studio) : Runnable {
	override fun run() {
		var px = -studio.zoomView.getPanX()
		// In right-to-left layouts the pan offset is used as is, not negated.
		if (CountryLookup.rightToLeft) {
			px = studio.zoomView.getPanX()
			}
		studio.play(studio.pixelsToTicks(px, 0))
	}
}
