/*
 * A Runnable that opens the studio's instrument menu for index 1.
 */
package org.obvibex.keyboard

class StudioSelectSecond(private val studio: Studio) : Runnable {
    override fun run() {
        studio.showInstrumentMenu(1)
    }
}
