package org.obvibex.keyboard

import android.app.Activity
import android.view.View

/**
 * Shows what the next level unlocks: passes currentLevel() plus one; for example, level 3 gives 4.
 */
internal class AchievementClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        Achievements.showLevelDialog(
            activity, Room2.pendingTasks,
            Achievements.currentLevel() + 1
        )
    }
}
