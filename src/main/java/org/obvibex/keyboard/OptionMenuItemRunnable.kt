/*
 * Applies a picked speedOptions index to the option row: the index goes into the shared holder and
 * the label shows that entry's name in red.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View

internal class OptionMenuItemRunnable(val listener: OptionMenuListener, val value: Int) : Runnable {
    override fun run() {
        listener.optionIndex.element = value
        listener.optionLabel.text = listener.studio.speedOptions[value] + " \u25BE"
        listener.optionLabel.setTextColor(Color.rgb(200, 0, 0))
        listener.optionTitle.setTextColor(Color.rgb(200, 0, 0))
        listener.clearButton.visibility = View.VISIBLE
        // Index 0 hides hint and title as INVISIBLE, so they keep their layout space.
        if (value == 0) {
            listener.optionHint.visibility = View.INVISIBLE
            listener.optionTitle.visibility = View.INVISIBLE
        } else {
            listener.optionHint.visibility = View.VISIBLE
            listener.optionTitle.visibility = View.VISIBLE
        }
    }
}
