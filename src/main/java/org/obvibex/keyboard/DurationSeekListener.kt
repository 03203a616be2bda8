/*
 * Treats seek bar progress as milliseconds: stores it in KeyboardWidget.playbackPosition and shows
 * it in the TextView as minutes and seconds.
 */
package org.obvibex.keyboard

import android.widget.SeekBar
import android.widget.TextView

class DurationSeekListener(private val textView: TextView) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val minutes = progress / 60000
        KeyboardWidget.playbackPosition = progress
        val seconds = progress / 1000 - minutes * 60
        // For 95000, minutes is 1 and seconds is 95 - 60 = 35; 65000 gives 5, padded to "1:05
        // min".
        val secondsPrefix = if (seconds < 10) "0" else ""
        textView.text = "" + minutes + ":" + secondsPrefix + seconds + " min"

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
