/*
 * Shared Runnable whose run does nothing at all.
 */
package org.obvibex.keyboard

internal object NoOpRunnable : Runnable {
    override fun run() {

    }
}
