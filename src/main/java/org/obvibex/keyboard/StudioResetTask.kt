/*
 * A Runnable that opens the studio's effects dialog when it runs.
 */
package org.obvibex.keyboard

class StudioResetTask(private val studio: Studio) : Runnable {
    override fun run() {
        studio.showEffectsDialog()
    }
}
