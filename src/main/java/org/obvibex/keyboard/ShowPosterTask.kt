/*
 * Shows the film poster if present. When ads are disabled, it also starts every glitter animator
 * set, which must then be non-null.
 */
package org.obvibex.keyboard

import android.view.View

internal object ShowPosterTask : Runnable {
    override fun run() {
        if (Room2.filmPoster != null) {
            Room2.filmPoster!!.visibility = View.VISIBLE
        }
        if (!Keyboard.isAdsEnabled) {
            for (i in 0..<Room2.glitterSets!!.size) {
                Room2.glitterSets!![i].start()
            }
        }
    }
}
