/*
 * Opens the song's MP3 file in the music directory and logs the recorder's event count before and
 * after. Any exception goes to a popup on the UI thread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.util.AppUtils
import app.util.Popup

class Mp3ExportRunnable(private val recorder: Recorder, private val context: Context, private val songName: String, private val list: ArrayList<*>) : Runnable {

    override fun run() {
        try {
            AppUtils.log("MP32: Recorder 0 has now1 " + recorder.events.size)
            AppUtils.openFile(context, AppUtils.getMusicDirPath() + "/" + songName + ".mp3")
            AppUtils.log("MP32: Recorder 0 has now2 " + recorder.events.size)
        } catch (e: Exception) {
            (context as Activity).runOnUiThread{Popup(context, list, "An error occured: " + AppUtils.stackTraceString(e), "OK")}
        }
    }

}
