/*
 * Shared Runnable that does nothing, for callers that require a callback.
 */
package org.obvibex.keyboard

object EmptyRunnable : Runnable {
    override fun run() {

    }
}
