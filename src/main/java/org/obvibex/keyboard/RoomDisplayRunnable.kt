/*
 * Runnable that shows the charts through Room2.showCharts when run.
 */
package org.obvibex.keyboard

internal object RoomDisplayRunnable : Runnable {
    override fun run() {
        Room2.showCharts()
    }
}
