/*
 * Applies one size picked from the popup to the shared size holder and marks the row as changed.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View

internal class SizeMenuItemRunnable(val listener: SizeMenuListener, val value: Int) : Runnable {
    override fun run() {
        listener.sizeLabel.text = "" + value + " \u25BE"
        listener.sizeLabel.setTextColor(Color.rgb(200, 0, 0))
        listener.sizeTitle.setTextColor(Color.rgb(200, 0, 0))
        // Stored as ten times the pick: choosing 3 gives 30.
        listener.sizeHolder.element = 10 * value
        listener.clearButton.visibility = View.VISIBLE
    }
}
