/*
 * Singleton Runnable with an empty run, usable wherever one is needed.
 */
package org.obvibex.keyboard

internal object NoOpRunnable : Runnable {
    override fun run() {}
}
