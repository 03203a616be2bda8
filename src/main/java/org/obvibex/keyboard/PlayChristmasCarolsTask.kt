/*
 * Runnable wrapper that triggers Room2.playChristmasCarols() when executed.
 */
package org.obvibex.keyboard

internal object PlayChristmasCarolsTask : Runnable {
    override fun run() {
        Room2.playChristmasCarols()
    }
}
