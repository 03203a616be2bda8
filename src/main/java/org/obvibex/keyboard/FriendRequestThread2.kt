package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import org.obvibex.keyboardpro.R

/**
 * Sends the friend request off the UI thread and reports the outcome in a popup. context must be
 * an Activity, because every result is posted through runOnUiThread and the cast throws otherwise.
 */
class FriendRequestThread2 (private val otherId: Long,
                            private val otherName: String,
                            private val message: String, private val context: Context, private val list: ArrayList<Any>) : Thread() {
    override fun run() {
        try {
            val server = HttpRequest("https://service.example/keyboard/friendrequest153326123.php", "UTF-8")
            server.addHeaderField("User-Agent", "Music Keyboard")
            server.addFormField("user", Keyboard.deviceSerial)
            server.addFormField("cid", "" + Keyboard.lastAdTime)
            server.addFormField("cid2", "" + otherId)
            server.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            server.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            server.addFormField("name", Keyboard.lastSongTitle)
            server.addFormField("name2", "" + otherName)
            server.addFormField("msg", message)
            server.addFormField("ver", "278")
            server.addFormField("lang", CountryLookup.getCountryCode(context))
            server.addFormField("ns", "" + Keyboard.subscriptionTime)
            val response = server.finish()
            (context as Activity).runOnUiThread {
                AppUtils.log("Response of friend request ${Keyboard.lastAdTime},$otherId was: $response")
                val popup: Popup
                // The outcome is read from the response's string form. "[1]" means the request was
                // sent and "[-1]" means it was already sent. Any other non-empty response shows
                // its first element as the message, and an empty one shows a generic error.
                if (response.toString() == "[1]") popup = Popup(context, list, Keyboard.getStringResource(R.string.FriendRequestSuccess), Keyboard.getStringResource(R.string.OK),
                        Runnable { }) else if (response.toString() == "[-1]") popup = Popup(context, list, Keyboard.getStringResource(R.string.FriendRequestAlready), Keyboard.getStringResource(R.string.OK)) else if (response.size > 0) popup = Popup(context, list, response[0], Keyboard.getStringResource(R.string.OK)) else popup = Popup(context, list, Keyboard.getStringResource(R.string.ErrorFriendRequestU), Keyboard.getStringResource(R.string.OK))
                // Only the "[1]" outcome gets the check image; every other outcome gets the info
                // icon.
                if (response.toString() == "[1]") popup.addImage(context, R.drawable.haken, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f)) else popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
            }
        } catch (e: Exception) {
            (context as Activity).runOnUiThread {
                // Any exception, including a failed request, ends here with the generic error
                // popup, and its message is logged.
                val popup = Popup(context, list, Keyboard.getStringResource(R.string.ErrorFriendRequestI), Keyboard.getStringResource(R.string.OK))
                popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                AppUtils.log(e.message)
            }
        }
    }
}
