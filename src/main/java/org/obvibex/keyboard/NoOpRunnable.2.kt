/*
 * Runnable whose run does nothing; the companion holds one shared instance, NO_OP.
 */
package org.obvibex.keyboard

internal class NoOpRunnable : Runnable {
	override fun run() {}

    companion object {
        val NO_OP = NoOpRunnable()
    }
}
