/*
 * When run, it deletes the recording's .sav file under MusicKeyboard/Recordings if the studio has
 * a non-empty caption. It then stops all playback and rebuilds the studio's entities.
 */
package org.obvibex.keyboard

import android.os.Environment
import app.util.AppUtils

class StudioSaveTask(private val studio: Studio) : Runnable {
    override fun run() {
        if (studio.caption != "") {
            AppUtils.FileHelper.deleteFile(
                Environment.getExternalStorageDirectory().toString() +
                        "/MusicKeyboard/Recordings/" + studio.caption + ".sav"
            )
        }

        studio.player.stopAll()

        studio.rebuildEntities()
    }
}
