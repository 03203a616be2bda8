/*
 * A Runnable that hands off to the studio's back-press handling when run.
 */
package org.obvibex.keyboard

class StudioBackTask(private val studio: Studio) : Runnable {
    override fun run() {
        studio.onBackPressed()
    }
}
