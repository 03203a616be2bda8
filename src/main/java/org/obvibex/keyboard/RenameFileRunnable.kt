/*
 * Saves the player's recording under the trimmed name typed into the field, unlocks the studio,
 * and stores the name as both caption and current song. It then shows a two-second confirmation
 * panel. Any failure is only logged.
 */
package org.obvibex.keyboard

import android.widget.EditText
import app.util.AppUtils
import app.util.SlidePanel
import app.util.ResourcesKt.getStringRes
import org.obvibex.keyboardpro.R

class RenameFileRunnable(private val studio: Studio, private val text: EditText, private val oldName: String) : Runnable {
    override fun run() {
        try {
            var s: String = text.text.toString().trim()

            AppUtils.log("Saving: New Filename is $s")

            if (s != oldName.trim()) {
                s = s.trim()
            }

            AppUtils.log("Saving: New Filename is now $s")

            // The path is relative, unlike the load path, which starts from the external storage
            // directory.
            studio.player.saveToFile("MusicKeyboard/Recordings/$s.sav")
            studio.setLocked(false)

            studio.caption = s
            Keyboard.studioSong = s

            val keyboard = Keyboard
            val s2 = AppUtils.fillTemplate1(getStringRes(R.string.SavedXX), s)
            val view = keyboard.createTextView(studio, s2)
            SlidePanel(studio, view, 10, 2000, SlidePanel.POSITION_TOP)
        } catch (e: Exception) {
            AppUtils.log("Rename File Exception: ${e.message}")
        }

        // Runs after both success and failure, so studio.tag is always cleared.
        studio.tag = ""
    }
}
