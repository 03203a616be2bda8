/*
 * Runnable wrapper that opens the lessons screen through Room2.openLessons().
 */
package org.obvibex.keyboard

internal object OpenLessonsTask : Runnable {
    override fun run() {
        Room2.openLessons()
    }
}
