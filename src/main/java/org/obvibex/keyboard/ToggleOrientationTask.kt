/*
 * Runnable wrapper that switches orientation through Room2.toggleOrientation().
 */
package org.obvibex.keyboard

internal object ToggleOrientationTask : Runnable {
    override fun run() {
        Room2.toggleOrientation()
    }
}
