/*
 * Reports one chat line to a remote endpoint on whatever thread runs it, then shows the outcome on
 * the UI thread. run() builds a form request from the constructor values and shared Keyboard and
 * Chat state, and reads back a list of strings. The size and first entry of that list pick a popup
 * message and icon. An IOException instead shows a timed red slide panel.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import app.util.AppUtils
import app.util.Popup
import app.util.SlidePanel
import java.io.IOException
import org.obvibex.keyboardpro.R

internal class ChatReporter(private val targetId: Long, private val reportCount: Int, private val activity: Activity) : Runnable {
    override fun run() {
        var pid = "0"
        var mid = "0"
        // Private chats report the line as pid, public rooms as mid
        val room = Chat.defaultParams[Keyboard.kount]
        if (room == "private chat") pid = targetId.toString() + ""
        else mid = targetId.toString() + ""
        try {
            val request = HttpRequest("https://musicapp.example/keyboard/reportchatline153326123.php", "UTF-8")
            request.addHeaderField("User-Agent", "Music Keyboard")
            request.addFormField("user", Keyboard.deviceSerial)
            request.addFormField("username", Keyboard.lastSongTitle)
            request.addFormField("cid", Keyboard.lastAdTime.toString() + "")
            request.addFormField("pid", pid)
            request.addFormField("mid", mid)
            request.addFormField("rs", reportCount.toString() + "")
            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addFormField("ver", "278")
            request.addFormField("dp", Keyboard.sessionEnd.toString() + "")
            // The reply's size, not its text, decides which branch below runs.
            val codes = request.finish()
            AppUtils.log("Reporting: $codes")
            // Views must be built on the UI thread, so the result handling is posted there.
            activity.runOnUiThread {
                if (codes.size != 0) {
                    val p: Popup
                    val icon: Int
                    // One entry means the report was accepted. An empty list, or three or more
                    // entries, shows no popup.
                    if (codes.size == 1) {
                        icon = R.drawable.haken
                        p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.ThankYouForReporting), Keyboard.getStringResource(R.string.OK))
                    } else if (codes.size == 2) {
                        // With two entries the first is a status code. Codes -2 to -6 map to fixed
                        // messages.
                        if (codes[0] == "-2") {
                            icon = R.drawable.haken
                            p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.AlreadyReported), Keyboard.getStringResource(R.string.OK))
                        } else if (codes[0] == "-3") {
                            icon = R.drawable.haken
                            p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.AlreadyBanned), Keyboard.getStringResource(R.string.OK))
                        } else if (codes[0] == "-4") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.NoMoreReports), Keyboard.getStringResource(R.string.OK))
                        } else if (codes[0] == "-5") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.TooOldForReport), Keyboard.getStringResource(R.string.OK))
                        } else if (codes[0] == "-6") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.getStringResource(R.string.BannedYourself), Keyboard.getStringResource(R.string.OK))
                        } else {
                            // Any other code shows the server's second entry verbatim.
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, codes[1], Keyboard.getStringResource(R.string.OK))
                        }
                    } else return@runOnUiThread
                    // Every branch that reaches here has set both p and icon. The icon is sized to
                    // 30 dp each way, converted to pixels.
                    p.addImage(activity, icon, Keyboard.dpToPx(30f),
                            Keyboard.dpToPx(30f))
                }
            }
        } catch (e: IOException) {
            activity.runOnUiThread {
                // The message includes the exception text and stays for 6000 ms at the top.
                val panel = SlidePanel(activity, Keyboard.createTextView(activity, "Internet Error. Try again: $e"), 15, 6000L, SlidePanel.POSITION_TOP)
                // Alpha 200 of 255 makes the red tint partly see-through.
                panel.getPanel().setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceString(e))
            }
        }
    }

}
