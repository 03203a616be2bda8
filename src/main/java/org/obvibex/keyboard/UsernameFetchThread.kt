/*
 * Fetches a name for this device's country with a GET request and stores it in
 * Keyboard.lastSongTitle. When an accountEmail is set, it then posts a repair request whose hash
 * fields use that freshly stored value. If the server answers "[repair]", accountEmail and
 * passwordHash are cleared. An IOException at any point is printed to standard error and stops the
 * remaining steps, so a failed fetch also skips the repair request.
 */
package org.obvibex.keyboard

import app.util.CountryLookup
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder

class UsernameFetchThread : Thread() {
    override fun run() {
        try {
            val `in`: BufferedReader
            val country = CountryLookup.find(Keyboard.countryCode()).name
            val url: String
            url = "https://musickeys.example/keyboard/getusername153326123.php?c=" + URLEncoder.encode(country, "UTF-8") + "&ver=" + "278" + "&cid=" + Keyboard.lastAdTime

            `in` = BufferedReader(InputStreamReader(HttpRequest.openStream(url)))

            try {
                while (true) {
                    val inputLine = `in`.readLine() ?: break
                    // Each line of three or more characters overwrites the previous one, so the
                    // last such line wins. Shorter lines are skipped, and an empty response leaves
                    // the old value in place.
                    if (inputLine.length >= 3) {
                        Keyboard.lastSongTitle = inputLine
                    }
                }
            } finally {
                `in`.close()
            }

            //Try to repair if the password is not empty
            if (Keyboard.accountEmail != "") {
                val http = HttpRequest("https://musickeys.example/keyboard/repairpassword153326123.php", "UTF-8")
                http.addHeaderField("User-Agent", "Music Keyboard")
                http.addFormField("uid", Keyboard.deviceSerial)
                http.addFormField("cid", Keyboard.lastAdTime.toString() + "")

                http.addFormField("ver", "278")
                http.addFormField("pwd", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail).toString() + "")
                http.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                http.addFormField("ns", Keyboard.subscriptionTime.toString() + "")
                http.addFormField("days", Keyboard.sessionEnd.toString() + "")

                if (http.finish().toString() == "[repair]") {
                    Keyboard.accountEmail = ""
                    Keyboard.passwordHash = ""
                }
            }


        } catch (err: IOException) {
            System.err.println(err)
        }

    }
}
