/*
 * Reports a single event to the server with one GET request built from Keyboard fields, all on a
 * background thread. A type of "chat" adds the last song title, sessionEnd, the current chat room,
 * lastAdTime and the language code to the base query. The response is read line by line only so
 * that it can be logged. Any IOException is dropped without retry or logging.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import app.util.CountryLookup
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder

class StatisticsEventThread(private val event: String, private val type: String) : Thread() {
    override fun run() {
        try {
            AppUtils.log("Sending " + event + " as " + URLEncoder.encode(event, "UTF-8"))
            val country = CountryLookup.find(Keyboard.countryCode()).name
            val uid = Keyboard.deviceSerial
            val url: String
            // Only the exact string "chat" selects the longer query; any other type, including one
            // cased differently, uses the base fields.
            if (type == "chat") {
                AppUtils.log("Sending " + event + " to country " + country)
                url = "https://musickeys.example/keyboard/events153326123.php?v=2&notes=" + Keyboard.subscriptionTime + "&c=" + URLEncoder.encode(country, "UTF-8") + "&ver=" + "278" + "&t=" + URLEncoder.encode(type, "UTF-8") + "&data1=" + URLEncoder.encode(uid, "UTF-8") + "&data2=" + URLEncoder.encode(event, "UTF-8") + "&n=" + URLEncoder.encode(Keyboard.lastSongTitle, "UTF-8") + "&d=" + URLEncoder.encode(Keyboard.sessionEnd.toString() + "", "UTF-8") + "&r=" + URLEncoder.encode(Chat.currentRoom()) + "&cid=" + Keyboard.lastAdTime + "&l=" + Keyboard.languageCode()
            } else {
                url = "https://musickeys.example/keyboard/events153326123.php?v=2&notes=" + Keyboard.subscriptionTime + "&c=" + URLEncoder.encode(country, "UTF-8") + "&ver=" + "278" + "&t=" + URLEncoder.encode(type, "UTF-8") + "&data1=" + URLEncoder.encode(uid, "UTF-8") + "&data2=" + URLEncoder.encode(event, "UTF-8")
            }


            val `in` = BufferedReader(InputStreamReader(HttpRequest.openStream(url)))

            // The finally block closes the reader whether reading ends at end of stream or throws.
            try {
                while (true) {
                    val inputLine = `in`.readLine() ?: break
                    AppUtils.log(inputLine)
                }
            } finally {
                `in`.close()
            }

        } catch (err: IOException) {
        }

    }
}
