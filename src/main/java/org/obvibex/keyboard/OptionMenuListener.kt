/*
 * Opens a popup on the option label with one item per speedOptions entry, in array order; each
 * item's runnable gets the entry's index, so the name shown and the index stored stay in step.
 */
package org.obvibex.keyboard

import kotlin.jvm.internal.Ref
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu

internal class OptionMenuListener(val studio: Studio, val optionLabel: TextView, val optionTitle: TextView, val clearButton: Button, val optionHint: TextView, val doubleHolder: Ref.DoubleRef, val optionIndex: Ref.IntRef, val maxHolder: Ref.IntRef, val oldIndexHolder: Ref.IntRef, val oldMaxHolder: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, optionLabel, studio.pendingActions)
        // An empty speedOptions yields a popup with no items.
        for (i in studio.speedOptions.indices) {
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, studio.speedOptions[i], 5.0), OptionMenuItemRunnable(this, i))
        }
    }
}
