/*
 * A Runnable whose run does nothing, for places that require an action.
 */
package org.obvibex.keyboard

object NoOpRunnable : Runnable {
    override fun run() {}
}
