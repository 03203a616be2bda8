/*
 * Loads the friend list off the UI thread, then has FriendsUpdateRunnable swap the room's letter
 * views for one per unread chat message, each opening the chat dialog when tapped. An IOException
 * is ignored and a NumberFormatException is only logged; in both cases no view is touched.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.view.View
import android.view.ViewGroup
import org.obvibex.keyboardpro.R
import java.io.IOException

/**
 * Loads the friends and then rebuilds the letter views on the UI thread.
 */
internal class FriendsLoaderThread : Thread() {
    override fun run() {
        try {
            Chat.loadFriends(false)
            Keyboard.activity.runOnUiThread(FriendsUpdateRunnable)

        } catch (e: IOException) {

        } catch (e: NumberFormatException) {
            AppUtils.log("Error reading friends: " + e.message)
        }
    }

    internal object FriendsUpdateRunnable : Runnable {
        /**
         * Tapping any letter opens the chat dialog.
         */
        internal object ReloadChatRunnable : Runnable {
            override fun run() {
                Room2.showChatDialog()
            }
        }

        override fun run() {
            // Old letters are detached and the list cleared before rebuilding, so repeated runs do
            // not pile up views.
            for (view in Room2.letters!!) {
                (view.parent as ViewGroup).removeView(view)
            }
            Room2.letters!!.clear()
            val delay: Int
            // The value named delay is added to each letter's first position: 300 when silentStart
            // is 0, otherwise 0.
            if (Keyboard.silentStart == 0) delay = 300 else delay = 0
            if (Chat.unreadCount > 0) {
                for (i in 0 until Chat.unreadCount) {
                    // Letters stack: letter i gets the second position 1090 - 10 * i, so three
                    // letters sit at 1090, 1080 and 1070, each first position jittered by up to
                    // about 20 either way.
                    Room2.letters!!.add(
                        Room2.addRoomView(
                            R.drawable.brief,
                            delay + 1300 + (Math.random() * 40 - 20).toInt(),
                            1090 - i * 10,
                            246,
                            124,
                            ReloadChatRunnable,
                            false,
                            false
                        )
                    )
                    val current = Room2.letters!![Room2.letters!!.size - 1]
                    current.visibility = View.VISIBLE
                }
            } else if (Room2.radioView != null) {
                // With no unread messages and a radio view present, the pulse sets are dropped.
                Room2.pulseSets = null
            }
        }
    }
}
