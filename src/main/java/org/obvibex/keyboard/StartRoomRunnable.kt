package org.obvibex.keyboard

internal object StartRoomRunnable : Runnable {
    override fun run() {
        // Also run by the profile download's thread: the work runs on the UI thread, and not once the hub has paused.
        Keyboard.activity.runOnUiThread { if (!Room2.isRoomLocked) Room2.showMagicPoster() }

    }
}
