/*
 * Wraps Room2.bounceChest() in a Runnable so the call can be scheduled.
 */
package org.obvibex.keyboard

internal object BounceChestTask : Runnable {
    override fun run() {
        Room2.bounceChest()
    }
}
