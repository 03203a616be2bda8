package org.obvibex.keyboard

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu
import c.d.b.h.a_2
import c.d.b.h.c_2

/**
 * Opens a popup of scale values 0 to 10 anchored at scaleLabel; each item writes its choice back
 * through ScaleMenuItemRunnable.
 */
internal class ScaleMenuListener(val studio: Studio, val scaleLabel: TextView, val scaleTitle: TextView, val clearButton: Button, val doubleHolder: a_2, val valueHolder: c_2, val scaleHolder: c_2, val oldValueHolder: c_2, val oldScaleHolder: c_2, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, scaleLabel, studio.pendingActions)
        // The range is inclusive, giving eleven items.
        for (i in 0..10) {
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, "" + i, 5.0), ScaleMenuItemRunnable(this, i))
        }
    }
}
