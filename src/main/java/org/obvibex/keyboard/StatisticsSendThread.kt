/*
 * Posts the accumulated keyboard, chat and room counters as a form together with account fields.
 * Only when the server answers exactly "[ok]" are the sent amounts subtracted from the counters.
 * Any other answer is logged, and a network IOException is ignored, so the counters stay as they
 * are for a later send.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import java.io.IOException

class StatisticsSendThread : Thread() {
    override fun run() {
        try {
            val http = HttpRequest("https://musickeys.example/keyboard/statistics153326123.php", "UTF-8")
            http.addHeaderField("User-Agent", "Music Keyboard")
            http.addFormField("uid", Keyboard.deviceSerial)
            http.addFormField("cid", Keyboard.lastAdTime.toString() + "")
            http.addFormField("ver", "278")
            http.addFormField("pwd", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail).toString() + "")
            http.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            // Taking these snapshots before the request lets counts added in the meantime survive:
            // if kb is 5 when sent and reaches 7 before "[ok]" arrives, it ends at 2.
            val kb = Keyboard.keyboardStat
            val ch = Keyboard.chatStat
            val ro = Keyboard.roomStat
            http.addFormField("kb", "" + kb)
            http.addFormField("ch", "" + ch)
            http.addFormField("ro", "" + ro)

            val result = http.finish()
            if (result.toString() == "[ok]") {
                AppUtils.log("Sending Statistics succeeded!")
                //Reset stats by the amounts sent
                Keyboard.keyboardStat -= kb
                Keyboard.chatStat -= ch
                Keyboard.roomStat -= ro
            } else
                AppUtils.log("Error with Statistics: $result")
        } catch (err: IOException) {
        }
    }
}
