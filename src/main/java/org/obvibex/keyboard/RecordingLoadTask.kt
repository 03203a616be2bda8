/*
 * When invoked, loads a saved recording into studio.player, then updates the song name, the click
 * interval, the groups and the caption. On the UI thread it clears the clipboard, widens the
 * content and draws the beat bars. A failure dismisses the panel and shows the error in a top
 * panel for six seconds. In both cases a step posted 10 ms later rebuilds entities, highlights the
 * first group, unlocks the studio and removes the overlay.
 */
package org.obvibex.keyboard

import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import app.util.AppUtils
import app.util.SlidePanel
import kotlin.jvm.internal.Ref
import org.obvibex.keyboardpro.R

class RecordingLoadTask(
    private val studio: Studio,
    private val filename: String,
    private val panel: SlidePanel,
    private val overlay: View
) : () -> Unit {
    override fun invoke() {
        loadRecording()
    }

    private fun loadRecording() {
        try {
            AppUtils.log("Part 1")
            // The file is read from MusicKeyboard/Recordings/<filename>.sav under the external
            // storage directory.
            studio.player.loadFromFile(studio, Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/$filename.sav", -1)
            AppUtils.log("Part 1: Loaded Recorder with ${studio.player.events.size} Events!")
            Keyboard.studioSong = filename
            val x = studio.player.timeSignature
            // Divides the milliseconds in a minute by the time signature value, so 120 gives 500.
            // A value of 0 gives Infinity, which toLong turns into Long.MAX_VALUE.
            val l = (60000.0 / x).toLong()
            studio.lastClickTime = l
            studio.updateGroups()
            studio.caption = filename
            var target = Ref.IntRef()
            // The target is never below three screen widths. For example, a width of 40 and end
            // position 100 give max(180, 120) = 180.
            target.element = maxOf((studio.timeToPosition(studio.player.length.toLong()) + (studio.screenWidth * 2)).toInt(), studio.screenWidth * 3)
            // The view changes go through runOnUiThread because this task may run off the main
            // thread, and views may only be changed on it.
            studio.runOnUiThread {
                studio.getClipboard().clear2()
                studio.setContentWidth(target.element)
                studio.createBeatBars(target.element)
            }
            studio.selectedViews.clear()
        } catch (e: Exception) {
            studio.runOnUiThread {
                panel.dismiss(studio)
                val view = Keyboard.createTextView(studio, "Could not load file: ${AppUtils.logException(e)}")
                SlidePanel(studio, view, 5, 6000, SlidePanel.POSITION_TOP)
            }
        }

        // The step is scheduled after both the success and the failure path, so the studio is
        // always unlocked and the overlay removed. The !! throws if StudioLayout is not found.
        studio.findViewById<View>(R.id.StudioLayout)!!.postDelayed(
            {
                AppUtils.log("Part 2")
                studio.rebuildEntities()
                val groups = studio.groups
                studio.highlightGroup(groups[0])
                studio.setLocked(false)

                panel.dismiss(studio)

                // Removes the overlay from the studio layout.
                studio.findViewById<RelativeLayout>(R.id.StudioLayout)!!.removeView(overlay)
            }, 10
        )

    }

}
