/*
 * Asks the server to lift an ignore on another user, identified by deviceId and chatId, and
 * updates the local ignore list when the server agrees. The request runs on this thread, and all
 * results go to the UI thread of context, which must be an Activity. A reply of size 0 or 2 only
 * shows a panel. Any other size counts as success: matching entries leave Chat.ignoredUsers, the
 * chat is updated, the layout is cleared and settings are saved. An IOException shows the same
 * error panel as an empty reply.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import app.util.AppUtils
import app.util.CountryLookup
import app.util.SlidePanel
import java.io.IOException

class UnignoreThread(private val deviceId: String, private val chatId: Long, private val context: Context, private val chat: Chat, private val userName: String) : Thread() {

    override fun run() {
        try {
            val request = HttpRequest("https://music-app.example/keyboard/ignoreremove153326123.php", "UTF-8")
            request.addHeaderField("User-Agent", "Music Keyboard")
            // did and cid identify this user, did2 and cid2 the user being unignored.
            request.addFormField("did", Keyboard.deviceSerial)
            request.addFormField("did2", deviceId)
            request.addFormField("name", Keyboard.lastSongTitle)
            request.addFormField("ver", "278")
            request.addFormField("cid", "" + Keyboard.lastAdTime)
            request.addFormField("cid2", "" + chatId)
            request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addFormField("country", CountryLookup.getCountryCode(context))
            request.addFormField("ns", Keyboard.subscriptionTime.toString() + "")
            val response = request.finish()
            AppUtils.log("Response was: $response")
            // Size 2 means the server sent a message in entry 1, shown as is.
            if (response.size == 2) {
                (context as Activity).runOnUiThread {
                    SlidePanel(context,
                            Keyboard.createTextView(context, response[1]),
                            10, 6000, SlidePanel.POSITION_TOP)
                }
            } else if (response.size == 0) {
                (context as Activity).runOnUiThread {
                    SlidePanel(context,
                            Keyboard.createTextView(context, "There was an error unignoring. Please try again."),
                            10, 6000, SlidePanel.POSITION_TOP)
                }
            } else {
                // iterate backwards so that removing an entry does not shift the indices still to be visited
                if (chatId <= 0) {
                    // Without a positive chatId, entries are matched by deviceId instead.
                    for (i in Chat.ignoredUsers.indices.reversed()) {
                        if (Chat.ignoredUsers[i].deviceId == deviceId) {
                            AppUtils.log("Ignore: Removing " + i + " (" + Chat.ignoredUsers[i].name +
                                    " because no chat id and device " + Chat.ignoredUsers[i].deviceId + " equals " + deviceId)
                            Chat.ignoredUsers.removeAt(i)
                        }
                    }
                } else {
                    for (i in Chat.ignoredUsers.indices.reversed()) {
                        // With a positive chatId, an entry matches when its timestamp equals
                        // chatId.
                        if (Chat.ignoredUsers[i].timestamp == chatId) {
                            AppUtils.log("Ignore B: Removing " + i + " (" + Chat.ignoredUsers[i].name +
                                    " because their chat id was " + Chat.ignoredUsers[i].timestamp +
                                    " and we are removing " + chatId)
                            Chat.ignoredUsers.removeAt(i)
                        }
                    }
                }
                (context as Activity).runOnUiThread {
                    // updateChat runs after the pruning above, so it sees the shortened list.
                    chat.updateChat(false, 0)
                    SlidePanel(context,
                            Keyboard.createTextView(context, "Successfully unignored $userName"),
                            10, 6000, SlidePanel.POSITION_TOP)
                    // The same filter runs again on the UI thread; the sign of chatId lets only
                    // one of the two tests hold, so each index is removed at most once.
                    for (i in Chat.ignoredUsers.indices.reversed()) {
                        if (chatId > 0 && Chat.ignoredUsers[i].timestamp == chatId) {
                            Chat.ignoredUsers.removeAt(i)
                        }
                        if (chatId <= 0 && Chat.ignoredUsers[i].deviceId == deviceId) {
                            Chat.ignoredUsers.removeAt(i)
                        }
                    }
                    // The chat layout is hidden and emptied before onSettingsClicked is called
                    // with null and saveSettings stores the result.
                    if (Chat.layout != null) {
                        Chat.layout!!.visibility = View.GONE
                        Chat.layout!!.removeAllViews()
                    }
                    chat.onSettingsClicked(null)
                    Keyboard.saveSettings("")
                }
            }
        } catch (e: IOException) {
            // IO failures are printed and reported to the user in a panel.
            System.err.println(e)
            (context as Activity).runOnUiThread {
                SlidePanel(context,
                        Keyboard.createTextView(context, "There was an error unignoring. Please try again."),
                        10, 6000, SlidePanel.POSITION_TOP)
            }
        }
    }
}
