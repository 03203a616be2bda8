package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import app.util.AppUtils
import app.util.SlidePanel
import java.io.IOException

/**
 * Reports the user targetId to the server. As a Runnable, the caller decides which thread it runs
 * on.
 */
internal class ReportImageTask(private val targetId: Long, private val activity: Activity) : Runnable {
    override fun run() {
        try {
            val server = HttpRequest("https://service.example/keyboard/reportimage153326123.php", "UTF-8")
            server.setHeader("User-Agent", "Music Keyboard")
            server.addParam("user", Keyboard.deviceSerial)
            server.addParam("username", Keyboard.lastSongTitle)
            server.addParam("cid", "" + Keyboard.lastAdTime)
            server.addParam("cid2", "" + targetId)
            server.addParam("pw", "" + AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
            server.addParam("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            server.addParam("ver", "278")
            server.addParam("dp", "" + Keyboard.sessionEnd)
            val response = server.execute()
            activity.runOnUiThread {
                // An empty response shows nothing at all.
                if (response.size == 0)
                    return@runOnUiThread

                var panel: LinearLayout

                // One element means the report was accepted and gets a green panel. Two elements
                // carry a server message in the second element, shown on an orange panel. Any
                // larger response shows nothing.
                if (response.size == 1) {
                    val message = Keyboard.createTextView(activity, "Report submitted for review!") as View
                    panel = SlidePanel(activity, message, 15, 6000, SlidePanel.gravity).panel
                    panel.setBackgroundColor(Color.argb(200, 100, 200, 100))
                } else if (response.size == 2) {

                    val message = Keyboard.createTextView(activity, response[1]) as View
                    panel = SlidePanel(activity, message, 15, 6000, SlidePanel.gravity).panel
                    panel.setBackgroundColor(Color.argb(200, 200, 150, 100))
                }
            }
        } catch (e: IOException) {
            activity.runOnUiThread(Runnable {
                val message = Keyboard.createTextView(activity, "Internet Error. Try again!") as View
                val panel = SlidePanel(activity, message, 15, 6000, SlidePanel.gravity).panel
                panel.setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceToString(e))
            })
        }
    }
}
