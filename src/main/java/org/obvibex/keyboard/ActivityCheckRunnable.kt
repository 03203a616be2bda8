/*
 * Runnable that, when run, shows tutorial step 6 for its activity.
 */
package org.obvibex.keyboard

import android.app.Activity

internal class ActivityCheckRunnable(private val activity: Activity) : Runnable {
    override fun run() {

        Room2.showTutorial(6, activity)
    }
}
