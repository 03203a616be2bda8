package org.obvibex.keyboard

/**
 * Same action as OpenAchievementsTask; both call AppState.instance.openAchievements().
 */
internal object OpenAchievementsAltTask : Runnable {
    override fun run() {
        AppState.instance.openAchievements()
    }
}
