/*
 * Runnable wrapper that refreshes the poster through Room2.updatePoster().
 */
package org.obvibex.keyboard

internal object UpdatePosterTask : Runnable {
    override fun run() {
        Room2.updatePoster()
    }
}
