package org.obvibex.keyboard

/**
 * Does nothing when run, for places that need a Runnable.
 */
internal object NoOpTask : Runnable {
    override fun run() {
    }
}
