/*
 * Runnable that only calls Room2.triggerOpenStudio when run.
 */
package org.obvibex.keyboard

internal object RankRefreshRunnable : Runnable {
    override fun run() {
        Room2.triggerOpenStudio()
    }
}
