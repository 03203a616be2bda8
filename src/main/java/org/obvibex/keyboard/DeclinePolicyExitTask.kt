/*
 * Decline action of the policy popup: finishAffinity closes this task's activities.
 */
package org.obvibex.keyboard

internal object DeclinePolicyExitTask : Runnable {
    override fun run() {
        Keyboard.activity.finishAffinity()
    }
}
