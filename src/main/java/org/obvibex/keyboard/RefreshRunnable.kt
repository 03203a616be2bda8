/*
 * When run, saves the recording under the current caption and then finishes the studio activity.
 */
package org.obvibex.keyboard

class RefreshRunnable(private val studio: Studio) : Runnable {
    override fun run() {
        studio.saveRecording(studio.caption)
        studio.finish()
    }
}
