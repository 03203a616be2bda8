package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import org.obvibex.keyboardpro.R

/**
 * Deletes friendId on the server. When silent is true, the local list removal and the success
 * popup are skipped, but chat is still refreshed.
 */
internal class FriendDeleteThread(
    private val friendId: Long,
    private val context: Context,
    private val silent: Boolean,
    private val popups: ArrayList<Popup>,
    private val chat: Chat?
) : Thread() {

    override fun run() {
        try {
            //Create request
            val postData = HttpRequest("https://keyboard.example/keyboard/frienddelete153326123.php","UTF-8")

            postData.addHeaderField("User-Agent", "Music Keyboard")
            postData.addFormField("user", Keyboard.deviceSerial)
            postData.addFormField("cid", "" + Keyboard.lastAdTime)
            postData.addFormField("cid2", "" + friendId)
            postData.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle,Keyboard.accountEmail))
            postData.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime,Keyboard.accountEmail))
            postData.addFormField("ver", "278")
            postData.addFormField("lang", CountryLookup.getCountryCode(context))
            postData.addFormField("ns", "" + Keyboard.subscriptionTime)
            val responseStringBuilder = postData.finish()

            (context as Activity).runOnUiThread {
                AppUtils.log("Response: $responseStringBuilder")
                val friendRequestSingle = responseStringBuilder.toString()

                if (friendRequestSingle == "[1]") {

                    if (!silent) {
                        // The break right after remove is required. Continuing to iterate after
                        // removing from the list being walked would throw
                        // ConcurrentModificationException. Only the first entry with a matching id
                        // is removed.
                        for (entry in Chat.helper.friends!!) {
                            if (entry.id == friendId) {
                                Chat.helper.friends!!.remove(entry)
                                AppUtils.log("Friends: removed it!")
                                break
                            }
                        }
                        val popup = Popup(context,
                                popups,
                                Keyboard.getStringResource(R.string.FriendDeleteSuccess),
                                Keyboard.getStringResource(R.string.OK)
                                     )
                        popup.addImage(context, R.drawable.haken, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                    }

                    // Runs in silent mode too, so the shown friends follow the server state.
                    chat?.updateFriends(null)
                } else {
                    val popup: Popup
                    // On failure, the first reply entry is shown as the message, unlike the
                    // request flow, which uses the second. An empty reply gets the generic error.
                    if (responseStringBuilder.size != 0) {
                        popup = Popup(context, popups, responseStringBuilder[0], Keyboard.getStringResource(R.string.OK))
                    } else {
                        popup = Popup(context,
                                popups,
                                Keyboard.getStringResource(R.string.ErrorFriendDeleteU),
                                Keyboard.getStringResource(R.string.OK)
                                     )
                    }
                    popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                }
            }

        } catch (e: Exception) {
            (context as Activity).runOnUiThread {
                // Any exception during the request ends in the generic delete error popup.
                val popup = Popup(context,
                        popups,
                        Keyboard.getStringResource(R.string.ErrorFriendDeleteI),
                        Keyboard.getStringResource(R.string.OK)
                                 )
                popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                AppUtils.log(e.message)
            }
        }

    }
}
