/*
 * A single shared Runnable whose run method does nothing.
 */
package org.obvibex.keyboard

object NoOpRunnable : Runnable {
    override fun run() {}
}
