package org.obvibex.keyboard

import android.app.Activity
import org.obvibex.keyboard.util.ConfirmDialog
import org.obvibex.keyboard.util.PopupBanner
import org.obvibex.keyboardpro.R

internal object LoadingCheckRunnable : Runnable {
    override fun run() {
        // Offline, a dialog offers a retry through LoadingRetryRunnable, and the early return
        // skips the loading banner.
        if (!Keyboard.isNetworkConnected(Keyboard.context as Activity)) {
            ConfirmDialog(
                Keyboard.context,
                Room2.pendingTasks,
                Keyboard.getStringResource(R.string.ChatNoNetwork),
                Keyboard.getStringResource(R.string.ChatTryAgain),
                LoadingRetryRunnable,
                Keyboard.getStringResource(R.string.Cancel),
                null
            )
            return
        } else if (!NoOpHelper.isEnabled) {
            Room2.introShown = true
            NoOpHelper.queueTasks(Keyboard.context, Room2.pendingTasks)
        } else {
            NoOpHelper.runTasks(Keyboard.context, Room2.pendingTasks)

        }
        // Reached only with a network, since the offline branch returns first.
        PopupBanner(
            Keyboard.context!!, Keyboard.createScaledTextView(
                Keyboard.context!!, "Loading..."
            ), 20, 12000, PopupBanner.scale()
        )
    }

    internal object LoadingRetryRunnable : Runnable {
        override fun run() {
            Room2.showWatchMoviePrompt()
        }
    }
}
