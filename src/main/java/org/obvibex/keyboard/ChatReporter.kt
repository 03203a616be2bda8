package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import app.util.AppUtils
import app.util.Popup
import app.util.SlidePanel
import java.io.IOException
import org.obvibex.keyboardpro.R

/**
 * The network call runs on the calling thread, so all view work is posted back through
 * runOnUiThread.
 */
internal class ChatReporter(private val targetId: Long, private val reportCount: Int, private val activity: Activity) : Runnable {
    override fun run() {
        // Exactly one of pid and mid gets the target id. The other is sent as "0".
        var pid = "0"
        var mid = "0"
        // Private chats report the line as pid, public rooms as mid
        val room = Chat.defaultParams[Keyboard.kount]
        if (room == "private chat") pid = targetId.toString() + ""
        else mid = targetId.toString() + ""
        try {
            val request = HttpRequest("https://musicapp.example/keyboard/reportchatline153326123.php", "UTF-8")
            request.setHeader("User-Agent", "Music Keyboard")
            request.addParam("user", Keyboard.lastVersion)
            request.addParam("username", Keyboard.lastSongTitle)
            request.addParam("cid", Keyboard.lastAdTime.toString() + "")
            request.addParam("pid", pid)
            request.addParam("mid", mid)
            request.addParam("rs", reportCount.toString() + "")
            // This is derived from the same id that is sent as cid.
            request.addParam("npw", PasswordHasher.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addParam("ver", "278")
            request.addParam("dp", Keyboard.sessionEnd.toString() + "")
            val codes = request.send()
            AppUtils.log("Reporting: $codes")
            activity.runOnUiThread {
                // An empty reply shows nothing. One entry means the report was accepted. Two
                // entries carry a status code first and a message second.
                if (codes.size != 0) {
                    val p: Popup
                    val icon: Int
                    if (codes.size == 1) {
                        icon = R.drawable.haken
                        p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.ThankYouForReporting), Keyboard.setLastVersion(R.string.OK))
                    } else if (codes.size == 2) {
                        if (codes[0] == "-2") {
                            icon = R.drawable.haken
                            p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.AlreadyReported), Keyboard.setLastVersion(R.string.OK))
                        } else if (codes[0] == "-3") {
                            icon = R.drawable.haken
                            p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.AlreadyBanned), Keyboard.setLastVersion(R.string.OK))
                        } else if (codes[0] == "-4") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.NoMoreReports), Keyboard.setLastVersion(R.string.OK))
                        } else if (codes[0] == "-5") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.TooOldForReport), Keyboard.setLastVersion(R.string.OK))
                        } else if (codes[0] == "-6") {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, Keyboard.setLastVersion(R.string.BannedYourself), Keyboard.setLastVersion(R.string.OK))
                        } else {
                            icon = R.drawable.info
                            p = Popup(activity, Chat.helper.closeList, codes[1], Keyboard.setLastVersion(R.string.OK))
                        }
                    } else return@runOnUiThread
                    p.setIcon(activity, icon, Keyboard.toDp(30f),
                            Keyboard.toDp(30f))
                }
            }
        } catch (e: IOException) {
            activity.runOnUiThread {
                val panel = SlidePanel(activity, Keyboard.createErrorView(activity, "Internet Error. Try again: $e"), 15, 6000L, SlidePanel.oben)
                panel.panel.setBackgroundColor(Color.argb(200, 200, 100, 100))
                AppUtils.log(AppUtils.stackTraceString(e))
            }
        }
    }

}
