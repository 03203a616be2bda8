/*
 * A Runnable that opens the studio's hand menu when it runs.
 */
package org.obvibex.keyboard

class StudioRefreshTask(private val studio: Studio) : Runnable {
    override fun run() {
        studio.showHandMenu()
    }
}
