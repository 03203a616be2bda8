package org.obvibex.keyboard

/**
 * Same action as OpenAchievementsTask; both call Room2.openAchievements().
 */
internal object OpenAchievementsAltTask : Runnable {
    override fun run() {
        Room2.openAchievements()
    }
}
