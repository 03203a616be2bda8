package org.obvibex.keyboard

import android.view.View

internal object ShowPosterTask : Runnable {
    override fun run() {
        if (Room2.getFilmPoster(Room2.instance) != null) {
            Room2.getFilmPoster(Room2.instance)!!.visibility = View.VISIBLE
        }
        // Glitter sets start only when ads are off, and then glitterSets must be non-null.
        if (!Keyboard.isAdsEnabled) {
            for (i in 0..<Room2.instance.glitterSets!!.size) {
                Room2.instance.glitterSets!![i].start()
            }
        }
    }
}
