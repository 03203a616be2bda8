/*
 * Shows the magic poster on the calling thread, with no room lock check.
 */
package org.obvibex.keyboard

internal object StartRoomRunnableAlt : Runnable {
    override fun run() {
        Room2.showMagicPoster()

    }
}
