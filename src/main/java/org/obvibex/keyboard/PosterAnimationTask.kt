/*
 * Posts the love-letter update to the UI thread. It then hides the poster when chartCount equals
 * cursorIndex and shows it otherwise, also on the UI thread.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.app.Activity

internal class PosterAnimationTask(private val activity: Activity) : Runnable {
    override fun run() {
        activity.runOnUiThread(LoveLetterUpdateRunnable)

        if (Keyboard.chartCount == Keyboard.cursorIndex) {
            AppUtils.log("Animation: Hiding poster")
            Keyboard.activity.runOnUiThread(HidePosterTask)
        } else {
            AppUtils.log("Animation: Showing poster")
            Keyboard.activity.runOnUiThread(ShowPosterTask)
        }
    }
}
