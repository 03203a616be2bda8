/*
 * Runnable that has Room2 load its sounds for Keyboard.activity.
 */
package org.obvibex.keyboard

internal object RefreshLikesRunnableAlt : Runnable {
    override fun run() {
        Room2.loadSounds(Keyboard.activity)
    }
}
