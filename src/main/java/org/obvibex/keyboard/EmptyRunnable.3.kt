/*
 * A single shared Runnable whose run method does nothing.
 */
package org.obvibex.keyboard

object EmptyRunnable : Runnable {
    override fun run() {}
}
