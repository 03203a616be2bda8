/*
 * Opens a popup anchored to the scale label whose numeric items each run a ScaleMenuItemRunnable
 * holding this listener, so a pick writes back into the views and holders given here.
 */
package org.obvibex.keyboard

import kotlin.jvm.internal.Ref
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu

internal class ScaleMenuListener(val studio: Studio, val scaleLabel: TextView, val scaleTitle: TextView, val clearButton: Button, val doubleHolder: Ref.DoubleRef, val valueHolder: Ref.IntRef, val scaleHolder: Ref.IntRef, val oldValueHolder: Ref.IntRef, val oldScaleHolder: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popup = PopupMenu(studio, scaleLabel, studio.pendingActions)
        // Inclusive range, so the popup offers eleven items from 0 to 10.
        for (i in 0..10) {
            popup.addItem(0, 0, Keyboard.createScaledTextView(studio, "" + i, 5.0), ScaleMenuItemRunnable(this, i))
        }
    }
}
