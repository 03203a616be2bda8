/*
 * Handles a tap on a file entry: it closes the popup, shades the tapped row gray, then loads the
 * named recording into the studio.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.util.Popup

class LoadFileClickListener(private val studio: Studio, private val popup: Popup, private val textView: TextView, private val filename: String) : View.OnClickListener {
    override fun onClick(view: View) {

        popup.close(studio, true)

        textView.setBackgroundColor(Color.rgb(200, 200, 200))

        studio.loadRecording(filename)
    }
}
