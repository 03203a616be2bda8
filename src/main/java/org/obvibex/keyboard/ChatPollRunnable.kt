package org.obvibex.keyboard

import android.app.Activity
import android.os.Handler
import android.view.View
import org.obvibex.keyboard.util.DebugLog

/**
 * Polls chat and reposts itself on handler with a growing interval.
 */
internal class ChatPollRunnable(private val handler: Handler) : Runnable {
    override fun run() {
        // A locked room only unlocks here and does not repost, so polling stops until something
        // posts this runnable again.
        if (!Room2.instance!!.isRoomLocked()) {
            DebugLog.log("Room: Checking Chat")
            Chat.refresh(Runnable {
                (Keyboard.context as Activity).runOnUiThread {

                    // A changed chat size swaps which of the news board and its frame is visible.
                    // 1 - state flips the counter between 0 and 1.
                    val add = Chat.syncTime != Keyboard.lastSlot
                    if (add) {
                        val newView: View
                        if (Room2.instance!!.getNewsBoardState() == 0) {
                            Room2.instance!!.getNewsBoard()!!.visibility = View.VISIBLE
                            newView = Room2.instance!!.getNewsBoardFrame()!!
                        } else {
                            Room2.instance!!.getNewsBoardFrame()!!.visibility = View.VISIBLE
                            newView = Room2.instance!!.getNewsBoard()!!
                        }
                        newView.visibility = View.GONE
                        Room2.instance!!.setStepCounter(1 - Room2.instance!!.getNewsBoardState())

                    }
                    DebugLog.log("Room: Trying again in " + Room2.instance!!.updateIntervalMs)
                    // The interval grows 1.2x per poll while below sessionMaxMs, so 10000 becomes
                    // 12000, then 14400. The last step may pass the cap.
                    if (Room2.instance!!.updateIntervalMs < Room2.instance!!.sessionMaxMs) {
                        Room2.instance!!.updateIntervalMs = (Room2.instance!!.updateIntervalMs * 1.2f).toInt()
                    }
                    handler.postDelayed(
                        this@ChatPollRunnable,
                        Room2.instance!!.updateIntervalMs.toLong()
                    )
                }
            })
        } else Room2.instance!!.setRoomLocked(false)
    }
}
