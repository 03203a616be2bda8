/*
 * Subscribes to targetId on the server and reflects the outcome in the UI according to the reply
 * size. No entries is an internet error, one is success, two shows the server text at index 1, and
 * larger replies show nothing. Only the network call runs on the calling thread. Every UI change
 * is posted with runOnUiThread, and so is the settings save on success.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import app.util.AppUtils
import app.util.Popup
import app.util.SlidePanel
import java.io.IOException
import org.obvibex.keyboardpro.R

/**
 * Subscribes to targetId on the server. On success it records the id in
 * ChartsPanel.subscriptionIds, saves settings and updates the UI. Most fields are only passed
 * through to Chat.showProfile.
 */
internal class SubscribeTask(private val targetId: Long,
                             private val chat: Chat?,
                             private val activity: Activity, private val popup: Popup?, private val list: ArrayList<Runnable>, private val text: String,
                             private val kind: Int, private val titleText: String,
                             private val subtitle: String, private val count1: Int, private val count2: Int,
                             private val panel1: ChartsPanel?,
                             private val panel2: ChartsPanel?,
                             private val imgView: ImageView?) : Runnable {

    override fun run() {
        try {
            val post = HttpRequest("https://service.example/keyboard/aboadd153326123.php", "UTF-8")
            post.addHeaderField("User-Agent", "Music Keyboard")
            post.addFormField("user", Keyboard.deviceSerial)
            post.addFormField("username", Keyboard.lastSongTitle)
            post.addFormField("cid", "" + Keyboard.lastAdTime)
            post.addFormField("cid2", "" + targetId)
            post.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            post.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            post.addFormField("ver", "278")
            post.addFormField("dp", "" + Keyboard.sessionEnd)
            AppUtils.log("Subscribing: multipart done")
            // finish() blocks until the server answers, and an IOException from it or from
            // building the form goes to the catch below.
            val response = post.finish()

            // If the chat is closing, no UI is touched.
            if (chat != null && chat.isClosing)
                // This check applies only after a reply arrives; the IOException path below still
                // shows its panel even while the chat is closing.
                return
            activity.runOnUiThread {
                if (response.size == 0) {
                    val message = Keyboard.createTextView(activity, "Internet error: Cannot subscribe!") as View
                    val panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                    panel.setBackgroundColor(Color.argb(200, 200, 150, 100))
                } else if (response.size == 1) {
                    AppUtils.log("Subscribing: adding abo for $targetId")
                    // The id is added before Keyboard.saveSettings is called, so the save includes
                    // the new subscription.
                    ChartsPanel.subscriptionIds.add(targetId)
                    AppUtils.log("1 Subs: Our abos: " + ChartsPanel.subscriptionIds.toString())
                    Keyboard.saveSettings("")
                    // The profile is shown again through Chat.showProfile only when its popup was
                    // given (the panels come with it), and that popup is closed first.
                    if (popup != null) {
                        popup.close(activity, true)
                        // Besides the passed-through fields, the call ends with two literal zeros,
                        // and panel1 and panel2 throw here if they are null.
                        Chat.showProfile(activity, list, text, kind, titleText, subtitle, targetId, count1, count2, chat, panel1!!, panel2!!, 0, 0)
                    }
                    if (imgView != null) {
                        // The image view switches to the unabo drawable with alpha 255, which is
                        // fully opaque.
                        imgView!!.setImageResource(R.drawable.unabo)
                        imgView.imageAlpha = 255
                    }
                    val message = Keyboard.createTextView(activity, "Subscribtion successful!") as View
                    val panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                    panel.setBackgroundColor(Color.argb(200, 150, 200, 150))
                } else if (response.size == 2) {
                    // Two entries show the server text at index 1 on the same orange colour used
                    // for the empty-reply error.
                    val message = Keyboard.createTextView(activity, response[1]) as View
                    val panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                    panel.setBackgroundColor(Color.argb(200, 200, 150, 100))
                }
            }
        } catch (e: IOException) {
            AppUtils.log("Subscribing to $targetId: ioerror")
            activity.runOnUiThread(Runnable {
                val message = Keyboard.createTextView(activity, "Internet Error. Try again!") as View
                // This error panel passes 3000 where the other panels here pass 6000.
                val panel = SlidePanel(activity, message, 15, 3000, SlidePanel.POSITION_TOP).getPanel()
                panel.setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceString(e))
            })
        }
    }
}
