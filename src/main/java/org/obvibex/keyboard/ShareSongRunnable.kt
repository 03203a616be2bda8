package org.obvibex.keyboard

import android.content.Context
import app.util.AppUtils

/**
 * Passes the file and song name to AppUtils.shareAudio with a fixed message that quotes the song
 * name.
 */
class ShareSongRunnable(private val context: Context, private val filePath: String, private val songName: String) : Runnable {

    override fun run() {
        AppUtils.shareAudio(context, filePath, songName, "Do you like my song '$songName'? I made it with Tunecraft Studio.")
    }

}
