/*
 * Hides the film poster when there is one, and does nothing otherwise.
 */
package org.obvibex.keyboard

import android.view.View

internal object HidePosterTask : Runnable {
    override fun run() {
        if (Room2.filmPoster != null) {
            Room2.filmPoster!!.visibility = View.GONE
        }
    }
}
