package org.obvibex.keyboard

import android.view.View

internal object HidePosterTask : Runnable {
    override fun run() {
        // Skipped when no poster view exists; otherwise hides it and frees its layout space.
        if (Room2.getFilmPoster(Room2.instance) != null) {
            Room2.getFilmPoster(Room2.instance)!!.visibility = View.GONE
        }
    }
}
