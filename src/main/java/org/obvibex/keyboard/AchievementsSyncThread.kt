package org.obvibex.keyboard

import app.util.AppUtils

/**
 * Downloads the achievements of the account with id priority after its login: the level points and
 * likes of its profile. onsuccess runs once they are taken over, onfailure when the profile can't be
 * loaded or read. The profile needs no password, so username and password are not sent.
 */
internal class AchievementsSyncThread(
    private val priority: Int, username: String, password: String,
    private val onsuccess: Runnable?, private val onfailure: Runnable?
) : Thread() {
    override fun run() {
        try {
            // The profile's lines: version, days, songs, country, likes, followers, points, rank.
            val lines = HttpRequest.openStream(
                "https://keyboard.example/keyboard/profiledownload153326123.php?ver=278&mcid=" + Keyboard.deviceSerial + "&cid=" + priority
            ).bufferedReader().use { it.readLines() }
            val likes = lines[4].toInt()
            val points = lines[6].toLong()
            Profile.likes = likes
            // Applied once the likes are collected: the song count ("My songs" shows in the charts above 0) and the rank.
            ChartsPanel.selectedTab = lines[2].toInt()
            ChartsPanel.displayMode = lines[7].toInt()
            // -1 stands for an account without level points; the local ones stay then.
            if (points >= 0) Keyboard.rank = points
            AppUtils.log("Fav: Achievements downloaded: $likes likes, $points points")
            onsuccess?.run()
        } catch (e: Exception) {
            AppUtils.log("Fav: Downloading Achievements failed: $e")
            onfailure?.run()
        }
    }
}
