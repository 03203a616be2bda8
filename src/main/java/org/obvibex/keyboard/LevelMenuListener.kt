package org.obvibex.keyboard

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu
import c.d.b.h.a_2
import c.d.b.h.c_2

/**
 * Opens a popup of levels 0 to 10 anchored at levelLabel; each item writes its choice back through
 * LevelMenuItemRunnable.
 */
internal class LevelMenuListener(val studio: Studio, val levelLabel: TextView, val levelTitle: TextView, val clearButton: Button, val doubleHolder: a_2, val valueHolder: c_2, val levelHolder: c_2, val oldValueHolder: c_2, val oldLevelHolder: c_2, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, levelLabel, studio.pendingActions)
        // The range is inclusive, giving eleven items.
        for (i in 0..10) {
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, "" + i, 5.0), LevelMenuItemRunnable(this, i))
        }
    }
}
