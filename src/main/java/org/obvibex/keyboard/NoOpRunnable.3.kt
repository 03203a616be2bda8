package org.obvibex.keyboard

/**
 * A shared Runnable for callers that require one but need no action.
 */
object NoOpRunnable : Runnable {
    override fun run() {
        // This space intentionally left blank
    }
}
