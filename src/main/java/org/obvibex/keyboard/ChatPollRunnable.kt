package org.obvibex.keyboard

import app.util.AppUtils

import android.app.Activity
import android.os.Handler
import android.view.View

/**
 * Polls chat and reposts itself on handler with a growing interval.
 */
internal class ChatPollRunnable(private val handler: Handler) : Runnable {
    override fun run() {
        // A locked room only unlocks here and does not repost, so polling stops until something
        // posts this runnable again.
        if (!Room2.isRoomLocked) {
            AppUtils.log("Room: Checking Chat")
            Chat.refresh(Runnable {
                (Keyboard.activity as Activity).runOnUiThread {

                    // A changed chat size swaps which of the news board and its frame is visible.
                    // 1 - state flips the counter between 0 and 1.
                    val add = Chat.getSize() != Keyboard.lastSlot
                    if (add) {
                        val newView: View
                        if (Room2.newsBoardState == 0) {
                            Room2.newsBoard!!.visibility = View.VISIBLE
                            newView = Room2.newsBoardFrame!!
                        } else {
                            Room2.newsBoardFrame!!.visibility = View.VISIBLE
                            newView = Room2.newsBoard!!
                        }
                        newView.visibility = View.GONE
                        Room2.newsBoardState = 1 - Room2.newsBoardState

                    }
                    AppUtils.log("Room: Trying again in " + Room2.updateIntervalMs)
                    // The interval grows 1.2x per poll while below sessionMaxMs, so 10000 becomes
                    // 12000, then 14400. The last step may pass the cap.
                    if (Room2.updateIntervalMs < Room2.sessionMaxMs) {
                        Room2.updateIntervalMs = (Room2.updateIntervalMs * 1.2f).toInt()
                    }
                    handler.postDelayed(
                        this@ChatPollRunnable,
                        Room2.updateIntervalMs.toLong()
                    )
                }
            })
        } else Room2.isRoomLocked = false
    }
}
