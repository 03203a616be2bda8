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
    private val popups: ArrayList<Runnable>,
    private val chat: Chat?
) : Thread() {

    override fun run() {
        try {
            //Create request
            val postData = HttpRequest("https://keyboard.example/keyboard/frienddelete153326123.php","UTF-8")

            postData.header("User-Agent", "Music Keyboard")
            postData.param("user", Keyboard.deviceSerial)
            postData.param("cid", "" + Keyboard.chatId)
            postData.param("cid2", "" + friendId)
            postData.param("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle,Keyboard.accountEmail))
            postData.param("npw", AccountManager2.hashPasswordForId(Keyboard.chatId,Keyboard.accountEmail))
            postData.param("ver", "278")
            postData.param("lang", CountryLookup.countryIso(context))
            postData.param("ns", "" + Keyboard.subscriptionTime)
            val responseStringBuilder = postData.execute()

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
                                Keyboard.stringResource(R.string.FriendDeleteSuccess),
                                Keyboard.stringResource(R.string.OK)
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
                        popup = Popup(context, popups, responseStringBuilder[0], Keyboard.stringResource(R.string.OK))
                    } else {
                        popup = Popup(context,
                                popups,
                                Keyboard.stringResource(R.string.ErrorFriendDeleteU),
                                Keyboard.stringResource(R.string.OK)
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
                        Keyboard.stringResource(R.string.ErrorFriendDeleteI),
                        Keyboard.stringResource(R.string.OK)
                                 )
                popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                AppUtils.log(e.message)
            }
        }

    }
}
