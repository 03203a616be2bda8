/*
 * When run, finishes the studio activity without saving anything first.
 */
package org.obvibex.keyboard

class ReloadRunnable(private val studio: Studio) : Runnable {
    override fun run() {
        studio.finish()
    }
}
