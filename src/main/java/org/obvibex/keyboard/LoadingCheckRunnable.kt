/*
 * Checks the network before the room's tasks run. Without a connection it shows a popup offering
 * retry or cancel and stops there; otherwise it hands Room2.pendingTasks to NoOpHelper and shows a
 * loading panel at the top.
 */
package org.obvibex.keyboard

import app.util.SlidePanel

import android.app.Activity
import app.util.Popup
import org.obvibex.keyboardpro.R

internal object LoadingCheckRunnable : Runnable {
    override fun run() {
        if (!Keyboard.isNetworkConnected(Keyboard.activity as Activity)) {
            Popup(
                Keyboard.activity,
                Room2.pendingTasks,
                Keyboard.getStringResource(R.string.ChatNoNetwork),
                Keyboard.getStringResource(R.string.ChatTryAgain),
                LoadingRetryRunnable,
                Keyboard.getStringResource(R.string.Cancel),
                null
            )
            // Returning here skips the loading panel, which only shows when connected.
            return
        } else if (!NoOpHelper.isEnabled) {
            Room2.introShown = true
            NoOpHelper.queueTasks(Keyboard.activity, Room2.pendingTasks)
        } else {
            NoOpHelper.runTasks(Keyboard.activity, Room2.pendingTasks)

        }
        SlidePanel(
            Keyboard.activity!!, Keyboard.createScaledTextView(
                Keyboard.activity!!, "Loading..."
            ), 20, 12000, SlidePanel.POSITION_TOP
        )
    }

    /**
     * The retry button shows the watch movie prompt; it does not check the network again.
     */
    internal object LoadingRetryRunnable : Runnable {
        override fun run() {
            Room2.showWatchMoviePrompt()
        }
    }
}
