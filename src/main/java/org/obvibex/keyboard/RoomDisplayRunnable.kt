package org.obvibex.keyboard

internal object RoomDisplayRunnable : Runnable {
    override fun run() {
        // Throws NullPointerException when run before Room2.instance is set.
        Room2.instance!!.showCharts()
    }
}
