package org.obvibex.keyboard

import kotlin.jvm.internal.Ref
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu

/**
 * Lists every entry of fadeOptions; when fadeOptions is empty, the popup has no items.
 */
internal class UnitMenuListener(val studio: Studio, val unitLabel: TextView, val unitTitle: TextView, val clearButton: Button, val unitHint: TextView, val doubleHolder: Ref.DoubleRef, val unitIndex: Ref.IntRef, val maxHolder: Ref.IntRef, val oldIndexHolder: Ref.IntRef, val oldMaxHolder: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, unitLabel, studio.pendingActions)
        for (i in studio.fadeOptions.indices) {
            // The index is passed on, not the name, so the menu order must match fadeOptions.
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, studio.fadeOptions[i], 5.0), UnitMenuItemRunnable(this, i))
        }
    }
}
