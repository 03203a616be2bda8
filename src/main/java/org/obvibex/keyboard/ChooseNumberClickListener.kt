/*
 * On click, fills a popup menu anchored to the label with the numbers 0 through 10. Picking a
 * number writes it on the label with a dropdown mark, colors the label and arrow red, stores ten
 * times the number in intHolderG and makes the button visible.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.PopupMenu
import kotlin.jvm.internal.Ref

class ChooseNumberClickListener(
    private val studio: Studio,
    private val label: TextView,
    private val arrow: TextView,
    private val button: Button,
    private val holder: Ref.DoubleRef,
    private val intHolderF: Ref.IntRef,
    private val intHolderG: Ref.IntRef,
    private val intHolderH: Ref.IntRef,
    private val intHolderI: Ref.IntRef,
    private val layout: LinearLayout?
) : View.OnClickListener {
    override fun onClick(view: View) {
        val g1 = PopupMenu(studio, label, studio.pendingActions)

        // The range is inclusive, so the menu gets eleven entries.
        for (i in 0..10) {
            g1.addItem(
                Menu.NONE, Menu.NONE, Keyboard.createScaledTextView(
                    studio,
                    "$i", 5.0
                )
            ) {
                label.text = "$i ▾"
                label.setTextColor(Color.rgb(200, 0, 0))
                arrow.setTextColor(Color.rgb(200, 0, 0))
                // The stored value is the picked number times ten, so picking 7 leaves 70 in
                // intHolderG.
                intHolderG.element = i * 10
                button.visibility = View.VISIBLE
            }
        }

    }
}
