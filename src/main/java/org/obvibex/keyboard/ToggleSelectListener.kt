/*
 * Routes a tap on a note view either to selection, while the studio is busy, or to deletion with
 * an undo record.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.TextView

internal class ToggleSelectListener(val studio: Studio, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (studio.busy) {
            studio.Select(textView)
        } else {
            // Otherwise the tap deletes the note, recorded for undo with the time up to its stop
            val list = studio.deleteView(textView)
            val selected = list[0]
            val nextEvent = list[1]
            if (selected != null) {
                val duration: Long
                if (nextEvent != null) {
                    // Duration is the gap to the next event: an event at 400 followed by one at
                    // 650 gives 250.
                    duration = nextEvent.time - selected.time
                } else {
                    duration = 0
                }
                studio.getClipboard().push(Studio.UndoEvent(studio.getClipboard().getRemoveType(), selected.time, duration, selected.pitchBend, textView))
            }
        }
    }
}
