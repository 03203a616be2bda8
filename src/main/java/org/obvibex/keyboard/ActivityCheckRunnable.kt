package org.obvibex.keyboard

import android.app.Activity

internal class ActivityCheckRunnable(private val activity: Activity) : Runnable {
    override fun run() {

        Room2.instance!!.showTutorial(6, activity)
    }
}
