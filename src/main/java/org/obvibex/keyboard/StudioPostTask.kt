/*
 * A Runnable that calls the studio's undo every time it runs.
 */
package org.obvibex.keyboard

class StudioPostTask(private val studio: Studio) : Runnable {
    override fun run() {
        studio.undo()
    }
}
