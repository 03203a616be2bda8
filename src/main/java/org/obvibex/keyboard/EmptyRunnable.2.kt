/*
 * Single shared Runnable whose run method does nothing at all.
 */
package org.obvibex.keyboard

internal object EmptyRunnable : Runnable {
    override fun run() {}
}
