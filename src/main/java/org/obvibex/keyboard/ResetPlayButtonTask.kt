/*
 * Runnable that, on the UI thread, restores the play icon and hides the playhead, parking it at x
 * = -30.
 */
package org.obvibex.keyboard

import android.view.View
import org.obvibex.keyboardpro.R

internal class ResetPlayButtonTask (private val studio: Studio) : Runnable {

	override fun run() {
		studio.runOnUiThread {
			studio.playButton.setImageResource(R.drawable.studioplay)
			studio.playBalken.setVisibility(View.GONE)
			studio.playBalken.setX(-30f)
		}
	}
}
