package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.widget.EditText
import android.widget.LinearLayout
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import org.obvibex.keyboardpro.R

/**
 * Asks the server whether a friend request to friendId may be sent, then shows a popup on the UI
 * thread. context must be an Activity.
 */
internal class FriendRequestThread(
    private val friendId: Long,
    private val friendName: String,
    private val context: Context,
    private val popups: ArrayList<Popup>
) : Thread() {

    override fun run() {
        try {
            //Create request
            val postData = HttpRequest("https://keyboard.example/keyboard/friendcheck153326123.php","UTF-8")

            postData.addHeaderField("User-Agent", "Music Keyboard")
            postData.addFormField("user", Keyboard.deviceSerial)
            postData.addFormField("cid", "" + Keyboard.lastAdTime)
            postData.addFormField("cid2", "" + friendId)
            postData.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle,Keyboard.accountEmail))
            postData.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime,Keyboard.accountEmail))
            postData.addFormField("name", Keyboard.lastSongTitle)
            postData.addFormField("name2", "" + friendName)
            postData.addFormField("ver", "278")
            postData.addFormField("lang", CountryLookup.getCountryCode(context))
            postData.addFormField("ns", "" + Keyboard.subscriptionTime)
            val responseStringBuilder = postData.finish()

            (context as Activity).runOnUiThread {
                AppUtils.log("Response: $responseStringBuilder")
                val friendRequestSingle = responseStringBuilder.toString()
                // The reply is compared through its string form. "[1]" lets the user write a
                // request message.
                if (friendRequestSingle == "[1]") {

                    val edit = EditText(context)
                    edit.setText("Hi!")
                    edit.setSingleLine()
                    // The input is capped at 70 characters. On send, the text is trimmed and
                    // whitespace runs are collapsed, so "  hi   there " is sent as "hi there".
                    edit.filters = arrayOf(InputFilter.LengthFilter(70))
                    val popup = Popup(context,
                            popups,
                            "<b>Friend request to '$friendName'</b>",
                            Keyboard.getStringResource(R.string.Cancel),
                            EmptyRunnable,
                            "✉ Send request",
                            Runnable {
                                // message trimmed and inner whitespace collapsed to single spaces
                                Chat.helper.sendFriendRequest(context, popups, friendId, friendName,
                                        edit.text.toString().trim { it <= ' ' }.replace(Regex("\\s+"), " "))
                            })
                    popup.addImage(context, R.drawable.mailfriends, Keyboard.dpToPx(30f), Keyboard.dpToPx(33f))

                    val layout = LinearLayout(context)
                    popup.messageLayout.addView(layout)
                    val desc = Keyboard.createTextView(context, "Your message:")
                    layout.addView(desc)
                    val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                                                                )
                    layout.addView(edit, layoutParams)
                } else {
                    val popup: Popup
                    // "[-1]" means a request already exists. For any other reply with at least two
                    // entries, the second entry is shown as the message. Shorter replies get the
                    // generic error.
                    if (friendRequestSingle == "[-1]") {
                        popup = Popup(context,
                                popups,
                                Keyboard.getStringResource(R.string.FriendRequestAlready),
                                Keyboard.getStringResource(R.string.OK)
                                     )
                    } else if (responseStringBuilder.size >= 2) {
                        popup = Popup(context, popups, responseStringBuilder[1], Keyboard.getStringResource(R.string.OK))
                    } else {
                        popup = Popup(context,
                                popups,
                                Keyboard.getStringResource(R.string.ErrorFriendRequestU),
                                Keyboard.getStringResource(R.string.OK)
                                     )
                    }
                    popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                }
            }

        } catch (e: Exception) {
            (context as Activity).runOnUiThread {
                // Any exception, whether from building, sending or reading the request, ends in
                // the same generic error popup.
                val popup = Popup(context,
                        popups,
                        Keyboard.getStringResource(R.string.ErrorFriendRequestI),
                        Keyboard.getStringResource(R.string.OK)
                                 )
                popup.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
                AppUtils.log(e.message)
            }
        }

    }
}
