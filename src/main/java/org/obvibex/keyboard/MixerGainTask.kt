/*
 * Runnable that zooms the studio's zoom view to 0.99, passing false as the second argument.
 */
package org.obvibex.keyboard

internal class MixerGainTask (private val studio: Studio) : Runnable {
	override fun run() {
		studio.zoomView.zoomTo(0.99F, false)
	}

}
