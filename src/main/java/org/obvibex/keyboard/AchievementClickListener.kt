package org.obvibex.keyboard

import android.app.Activity
import android.view.View

/**
 * Passes getRanksLoaded() plus one; for example, 3 loaded ranks gives 4.
 */
internal class AchievementClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        Achievements.showAchievements(
            activity, Room2.pendingTasks,
            Achievements.getRanksLoaded() + 1
        )
    }
}
