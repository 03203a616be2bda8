/*
 * Runnable wrapper so Room2.refreshLevelDisplay() can be posted or scheduled.
 */
package org.obvibex.keyboard

internal object RefreshLevelDisplayTask : Runnable {
    override fun run() {
        Room2.refreshLevelDisplay()
    }
}
