/*
 * Runnable that shows Room2's watch movie prompt when run.
 */
package org.obvibex.keyboard

internal object RoomStopRunnable : Runnable {
    override fun run() {
        Room2.showWatchMoviePrompt()
    }
}
