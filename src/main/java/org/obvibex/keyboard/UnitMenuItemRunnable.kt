/*
 * Applies a picked fadeOptions index to the unit row, storing the index and showing that entry's
 * name in red next to a visible clear button.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View

internal class UnitMenuItemRunnable(val listener: UnitMenuListener, val value: Int) : Runnable {
    override fun run() {
        listener.unitIndex.element = value
        // value must still be a valid index of fadeOptions when the item runs.
        listener.unitLabel.text = listener.studio.fadeOptions[value] + " \u25BE"
        listener.unitLabel.setTextColor(Color.rgb(200, 0, 0))
        listener.unitTitle.setTextColor(Color.rgb(200, 0, 0))
        listener.clearButton.visibility = View.VISIBLE
        // At index 0 the hint and title turn INVISIBLE, which keeps their layout space.
        if (value == 0) {
            listener.unitHint.visibility = View.INVISIBLE
            listener.unitTitle.visibility = View.INVISIBLE
        } else {
            listener.unitHint.visibility = View.VISIBLE
            listener.unitTitle.visibility = View.VISIBLE
        }
    }
}
