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
    private val ref: Ref.ObjectRef<View>
) : () -> Unit {
    override fun invoke() {
        loadRecording()
    }

    private fun loadRecording() {
        try {
            AppUtils.log("Part 1")
            // The path is the external storage root plus /MusicKeyboard/Recordings/<filename>.sav.
            studio.engine.load(studio, Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/$filename.sav", -1)
            AppUtils.log("Part 1: Loaded Recorder with ${studio.engine.events.size} Events!")
            Keyboard.studioSong = filename
            val x = studio.engine.x
            // For example, x = 120.0 gives 500. If x is 0.0, the result is Infinity, and toLong
            // gives Long.MAX_VALUE.
            val l = (60000.0 / x).toLong()
            studio.setLastTime(l)
            studio.updateGroups()
            studio.setCaption(filename)
            var target = Ref.IntRef()
            // The target is never below three cells. For example, cellSize 40 and end position 100
            // give max(180, 120) = 180.
            target.element = maxOf((studio.timeToPosition(studio.engine.length().toLong()) + (studio.cellSize * 2)).toInt(), studio.cellSize * 3)
            // The clipboard and scroll changes touch views, so they run on the UI thread.
            studio.runOnUiThread {
                studio.clipboard.clear()
                studio.setScrollTarget(target.element)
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

        // This block is outside the try, so it runs 10 ms later whether or not the load succeeded.
        studio.findViewById<View>(R.id.StudioLayout).postDelayed(
            {
                AppUtils.log("Part 2")
                studio.rebuildEntities()
                val groups = studio.groups
                studio.highlightGroup(groups[0])
                studio.setLocked(false)

                panel.dismiss(studio)

                // Removes the view held in ref from the studio layout.
                studio.findViewById<RelativeLayout>(R.id.StudioLayout).removeView(ref.element)
            }, 10
        )

    }

}
