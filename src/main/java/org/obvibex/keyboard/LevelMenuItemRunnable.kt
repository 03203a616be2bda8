/*
 * Applies one level picked from the popup to the shared level holder and marks the row as changed.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View

internal class LevelMenuItemRunnable(val listener: LevelMenuListener, val value: Int) : Runnable {
    override fun run() {
        listener.levelLabel.text = "" + value + " \u25BE"
        listener.levelLabel.setTextColor(Color.rgb(200, 0, 0))
        listener.levelTitle.setTextColor(Color.rgb(200, 0, 0))
        // The holder gets ten times the pick, so 7 stores 70.
        listener.levelHolder.element = 10 * value
        listener.clearButton.visibility = View.VISIBLE
    }
}
