/*
 * Background thread that posts a form request for news and hands the reply text, with Room2's news
 * board views, to Room2.handleNewsResponse. Start it with start(), not run(), so the network call
 * stays off the caller's thread. Any exception from building, sending or handling is passed to
 * AppUtils.noOp with its stack trace rather than thrown, so the thread simply ends.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import java.lang.Exception

class NewsFetchThread internal constructor() : Thread() {
    override fun run() {
        try {
            val request = HttpRequest(
                "https://vendor.example/keyboard/getnews153326123.php",
                "UTF-8"
            ).apply {
                addHeaderField("User-Agent", "Music Keyboard")
                addFormField("user", Keyboard.deviceSerial)
                addFormField("cid", "" + Keyboard.lastAdTime)
                addFormField("count", "100")
                // npw is derived from the same lastAdTime sent as cid, plus the account email.
                addFormField(
                    "npw",
                    "" + AccountManager2.hashPasswordForId(
                        Keyboard.lastAdTime,
                        Keyboard.accountEmail
                    )
                )
                addFormField("ver", "278")
            }
            val resultString = request.finish()
            Room2.handleNewsResponse(
                resultString,
                Room2.newsBoard,
                Room2.newsBoardFrame,
                false
            )
        } catch (e: Exception) {
            AppUtils.noOp(
                Keyboard.activity,
                "Generating News Exception: " + AppUtils.stackTraceString(e)
            )
        }

    }
}
