package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.util.AppUtils
import app.util.CountryLookup
import app.util.SlidePanel
import java.io.IOException

/**
 * Asks the server to ignore another user. Only on success is the user added to Chat.ignoreList and
 * settings saved.
 */
class IgnoreAddThread(private val otherDeviceId: String, private val otherName: String,
                      private val otherId: Long, private val context: Context, private val chat: Chat?) : Thread() {
    override fun run() {
        try {
            val server = HttpRequest("https://service.example/keyboard/ignoreadd153326123.php", "UTF-8")
            server.addHeaderField("User-Agent", "Music Keyboard")
            server.addFormField("did", Keyboard.deviceSerial)
            server.addFormField("did2", otherDeviceId)
            server.addFormField("name", Keyboard.lastSongTitle)
            server.addFormField("name2", otherName)
            server.addFormField("ver", "278")
            server.addFormField("cid", "" + Keyboard.lastAdTime)
            server.addFormField("cid2", "" + otherId)
            server.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            server.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            server.addFormField("country", CountryLookup.getCountryCode(context))
            server.addFormField("ns", "" + Keyboard.subscriptionTime)
            val response = server.finish()
            AppUtils.log("Response was: $response")
            // A response of two elements carries a server message in the second element, which is
            // shown as is. An empty response shows the generic error. Any other size counts as
            // success.
            if (response.size == 2) {
                (context as Activity).runOnUiThread {
                    val message = Keyboard.createTextView(context, response[1])
                    SlidePanel(context as Activity, message, 10, 6000, SlidePanel.POSITION_TOP)
                }
            } else if (response.size == 0) {
                (context as Activity).runOnUiThread {
                    val message = Keyboard.createTextView(context, "There was an error ignoring. Please try again.")
                    SlidePanel(context as Activity, message, 10, 6000, SlidePanel.POSITION_TOP)
                }
            } else {
                AppUtils.log("Adding Ignore: $otherDeviceId,$otherId,$otherName")
                Chat.ignoreList.add(Chat.DeviceInfo(otherDeviceId, otherId, otherName))
                // On the success path chat must be non-null. This runs on the worker thread,
                // before the UI block is posted.
                chat!!.updateChat(false, 0)
                (context as Activity).runOnUiThread {
                    val popup = Chat.popup
                    popup?.close(context, true)
                    val message = Keyboard.createTextView(context, "Ignored $otherName")
                    SlidePanel(context as Activity, message, 10, 6000, SlidePanel.POSITION_TOP)
                }
                // Runs after the entry is added to Chat.ignoreList, still on the worker thread.
                Keyboard.saveSettings("")
            }

        } catch (e: IOException) {
            // Only IOException is caught; any other exception ends the thread without a message to
            // the user.
            AppUtils.log("Ignore: IO-Exception: " + e)
        }

    }
}
