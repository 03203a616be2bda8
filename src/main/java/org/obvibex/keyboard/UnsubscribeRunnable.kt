/*
 * Performs the unsubscribe as a blocking form post on the calling thread, then moves the reporting
 * to the activity's UI thread. The post carries this user's credentials plus chatId as cid2. The
 * size of the reply list decides the outcome: 0 is an internet error, 1 is success, 2 carries a
 * server message in entry 1, and larger replies show nothing. Nothing is shown while chat is
 * closing, and an IOException gets its own error panel.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import app.util.AppUtils
import app.util.Popup
import app.util.SlidePanel
import org.obvibex.keyboardpro.R
import java.io.IOException

/**
 * Asks the server to cancel the subscription for chatId and reports the result in a slide panel.
 * When a popup is given, it is closed and the profile is shown again with the values passed in
 * (the panels come with the popup).
 */
internal class UnsubscribeRunnable(private val chatId: Long, private val chat: Chat?, private val activity: Activity, private val popup: Popup?, private val list: java.util.ArrayList<Runnable>, private val str: String, private val int1: Int, private val name: String, private val iso: String, private val int2: Int, private val int3: Int, private val chartsPanel1: ChartsPanel?, private val chartsPanel2: ChartsPanel?, private val imageView: ImageView?) : Runnable {
    override fun run() {
        try {
            val request = HttpRequest("https://music-app.example/keyboard/aboremove153326123.php", "UTF-8")
            request.addHeaderField("User-Agent", "Music Keyboard")
            request.addFormField("user", Keyboard.deviceSerial)
            request.addFormField("username", Keyboard.lastSongTitle)
            request.addFormField("cid", Keyboard.lastAdTime.toString() + "")
            request.addFormField("cid2", chatId.toString() + "")
            request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail).toString() + "")
            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addFormField("ver", "278")
            request.addFormField("dp", Keyboard.sessionEnd.toString() + "")
            val response = request.finish()
            // A null chat counts as open, so the result is still shown.
            if (chat == null || !chat.isClosing) {
                activity.runOnUiThread(Runnable {
                    val layout: LinearLayout
                    val color: Int
                    if (response.size == 0) {
                        layout = SlidePanel(activity,
                                Keyboard.createTextView(activity, "Internet error: Cannot unsubscribe!"),
                                15, 6000, SlidePanel.POSITION_TOP).getPanel()
                        color = Color.argb(200, 200, 150, 100)
                    } else if (response.size == 1) {
                        // On success the id leaves ChartsPanel.subscriptionIds and settings are
                        // saved before the popup closes and the profile reopens.
                        ChartsPanel.subscriptionIds.remove(chatId)
                        Keyboard.saveSettings("")
                        if (popup != null) {
                            popup.close(activity, true)
                            // Both chart panels must be non-null whenever popup is given, as they
                            // are unwrapped with !! here.
                            Chat.showProfile(activity, list, str, int1,
                                    name, iso, chatId, int2, int3, chat,
                                    chartsPanel1!!, chartsPanel2!!, 0, 0)
                        }
                        if (imageView != null) {
                            // The icon is reset to R.drawable.abo and dimmed to alpha 100 of 255.
                            imageView.setImageResource(R.drawable.abo)
                            imageView.imageAlpha = 100
                        }
                        layout = SlidePanel(activity,
                                Keyboard.createTextView(activity, "Subcribtion canceled!"),
                                15, 3000, SlidePanel.POSITION_TOP).getPanel()
                        color = Color.argb(200, 150, 200, 150)
                    } else if (response.size == 2) {
                        layout = SlidePanel(activity,
                                Keyboard.createTextView(activity, response[1]),
                                15, 6000, SlidePanel.POSITION_TOP).getPanel()
                        color = Color.argb(200, 200, 150, 100)
                    } else return@Runnable
                    // Every shown panel gets alpha 200: amber-like 200, 150, 100 for failures and
                    // green-like 150, 200, 150 for success.
                    layout.setBackgroundColor(color)
                })
            }
        } catch (e: IOException) {
            activity.runOnUiThread(Runnable {
                // The IOException panel uses a redder 200, 100, 100, and the stack trace is logged
                // from the UI thread.
                SlidePanel(activity,
                        Keyboard.createTextView(activity, "Internet Error. Try again!"),
                        15, 6000, SlidePanel.POSITION_TOP).getPanel().setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceString(e))
            })
        }
    }
}
