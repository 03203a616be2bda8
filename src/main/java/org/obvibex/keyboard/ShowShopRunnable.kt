/*
 * Shows tutorial step 9 for its activity, but only while the tutorial is at step 8.
 */
package org.obvibex.keyboard

import android.app.Activity

internal class ShowShopRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        if (Room2.tutorialStep == 8) {
            Room2.showTutorial(9, activity)
        }
    }
}
