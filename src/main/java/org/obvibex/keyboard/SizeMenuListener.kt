/*
 * Opens a popup on the size label whose numeric items each run a SizeMenuItemRunnable holding this
 * listener, so a pick updates the views and holder given here.
 */
package org.obvibex.keyboard

import kotlin.jvm.internal.Ref
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu

internal class SizeMenuListener(val studio: Studio, val sizeLabel: TextView, val sizeTitle: TextView, val clearButton: Button, val doubleHolder: Ref.DoubleRef, val valueHolder: Ref.IntRef, val sizeHolder: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, sizeLabel, studio.pendingActions)
        // Inclusive range: eleven items, 0 through 10.
        for (i in 0..10) {
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, "" + i, 5.0), SizeMenuItemRunnable(this, i))
        }
    }
}
