/*
 * Runnable that highlights the given group in the studio when it runs.
 */
package org.obvibex.keyboard

internal class SelectGroupTask(private val studio: Studio, private val group: Studio.Group) : Runnable {
    override fun run() {
        studio.highlightGroup(group)
    }
}
