/*
 * Applies one scale picked from the popup to the shared scale holder and marks the row as changed.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View

internal class ScaleMenuItemRunnable(val listener: ScaleMenuListener, val value: Int) : Runnable {
    override fun run() {
        listener.scaleLabel.text = "" + value + " \u25BE"
        listener.scaleLabel.setTextColor(Color.rgb(200, 0, 0))
        listener.scaleTitle.setTextColor(Color.rgb(200, 0, 0))
        // Ten times the pick is stored, so picking 4 gives 40.
        listener.scaleHolder.element = 10 * value
        listener.clearButton.visibility = View.VISIBLE
    }
}
