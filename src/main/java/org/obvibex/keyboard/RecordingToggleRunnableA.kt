/*
 * Flips the recording button's selected state and asks the widget to redraw via postInvalidate.
 */
package org.obvibex.keyboard

class RecordingToggleRunnableA(private val ticker: CountdownTicker) : Runnable {

    override fun run() {
        val rec = ticker.widget.recordingButton!!
        rec.isSelected = !rec.isSelected
        ticker.widget.postInvalidate()
    }

}
