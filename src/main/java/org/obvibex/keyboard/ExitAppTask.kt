/*
 * Runnable that ends Keyboard.activity and the activities beneath it via finishAffinity.
 */
package org.obvibex.keyboard

internal object ExitAppTask : Runnable {
    override fun run() {
        Keyboard.activity.finishAffinity()
    }
}
