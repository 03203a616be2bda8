/*
 * Runs Chat.loadFriends(false) on a separate thread, ignoring IOException and only logging
 * NumberFormatException messages.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import java.io.IOException

class FriendsLoader internal constructor() : Thread() {
    override fun run() {
        try {
            Chat.loadFriends(false)
        } catch (ignored: IOException) {

        } catch (e: NumberFormatException) {
            AppUtils.log("Error reading friends: " + e.message)
        }

    }
}
