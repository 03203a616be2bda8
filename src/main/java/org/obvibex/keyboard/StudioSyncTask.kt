/*
 * A Runnable that opens the studio's group menu when it runs.
 */
package org.obvibex.keyboard

class StudioSyncTask(private val studio: Studio) : Runnable {
    override fun run() {
        studio.showGroupMenu()
    }
}
