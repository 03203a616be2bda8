/*
 * Reports targetId's image to the server from whatever thread runs this Runnable, then shows the
 * outcome in a top SlidePanel on the UI thread. The request carries the same identity fields as
 * the other server tasks, plus Keyboard.sessionEnd as dp.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import app.util.AppUtils
import app.util.SlidePanel
import java.io.IOException

internal class ReportImageTask(private val targetId: Long, private val activity: Activity) : Runnable {
    override fun run() {
        try {
            val server = HttpRequest("https://service.example/keyboard/reportimage153326123.php", "UTF-8")
            server.addHeaderField("User-Agent", "Music Keyboard")
            server.addFormField("user", Keyboard.deviceSerial)
            server.addFormField("username", Keyboard.lastSongTitle)
            server.addFormField("cid", "" + Keyboard.lastAdTime)
            server.addFormField("cid2", "" + targetId)
            // pw hashes Keyboard.lastSongTitle with Keyboard.accountEmail, while npw hashes
            // Keyboard.lastAdTime with the same email.
            server.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            server.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            server.addFormField("ver", "278")
            server.addFormField("dp", "" + Keyboard.sessionEnd)
            val response = server.finish()
            activity.runOnUiThread {
                // An empty reply shows nothing, so unlike an IOException it gives the user no
                // feedback.
                if (response.size == 0)
                    return@runOnUiThread

                var panel: LinearLayout

                // One entry means success and shows a green panel. Two entries show the server
                // text at index 1 on an orange panel. Three or more entries also show nothing.
                if (response.size == 1) {
                    val message = Keyboard.createTextView(activity, "Report submitted for review!") as View
                    panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                    panel.setBackgroundColor(Color.argb(200, 100, 200, 100))
                } else if (response.size == 2) {

                    val message = Keyboard.createTextView(activity, response[1]) as View
                    panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                    panel.setBackgroundColor(Color.argb(200, 200, 150, 100))
                }
            }
        } catch (e: IOException) {
            // Only IOException is handled here, with a red panel; any other exception escapes
            // run().
            activity.runOnUiThread(Runnable {
                val message = Keyboard.createTextView(activity, "Internet Error. Try again!") as View
                val panel = SlidePanel(activity, message, 15, 6000, SlidePanel.POSITION_TOP).getPanel()
                panel.setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceString(e))
            })
        }
    }
}
