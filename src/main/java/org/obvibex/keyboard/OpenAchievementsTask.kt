/*
 * Runnable wrapper that opens the achievements screen through Room2.openAchievements().
 */
package org.obvibex.keyboard

internal object OpenAchievementsTask : Runnable {
    override fun run() {
        Room2.openAchievements()
    }
}
