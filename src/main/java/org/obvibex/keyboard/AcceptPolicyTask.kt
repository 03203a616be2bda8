/*
 * Accept action of the policy popup: sets streakDays to 1 and resets lastSongTitle.
 */
package org.obvibex.keyboard

internal object AcceptPolicyTask : Runnable {
    override fun run() {
        Keyboard.streakDays = 1
        Keyboard.lastSongTitle = ""
    }
}
