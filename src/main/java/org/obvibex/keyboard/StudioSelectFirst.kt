/*
 * A Runnable that opens the studio's instrument menu for index 0.
 */
package org.obvibex.keyboard

class StudioSelectFirst(private val studio: Studio) : Runnable {
    override fun run() {
        studio.showInstrumentMenu(0)
    }
}
