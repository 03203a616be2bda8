/*
 * A single shared Runnable whose run method does nothing.
 */
package org.obvibex.keyboard

object NoOpTask : Runnable {
    override fun run() {}
}
