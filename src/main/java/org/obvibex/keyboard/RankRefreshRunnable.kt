package org.obvibex.keyboard

internal object RankRefreshRunnable : Runnable {
    override fun run() {
        // Throws NullPointerException if run before Room2.instance is set.
        Room2.instance!!.triggerOpenStudio()
    }
}
