/*
 * On click, fills a popup menu with every entry of studio.echoOptions. Picking entry i stores i in
 * intHolder, shows the entry's name in red on the label, and reveals the button. It also sets
 * extra and the arrow to invisible for index 0 and to visible for any other index.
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

class ChooseSecondOptionClickListener(
    private val studio: Studio,
    private val label: TextView,
    private val arrow: TextView,
    private val button: Button,
    private val extra: TextView,
    private val holder: Ref.DoubleRef,
    private val intHolder: Ref.IntRef,
    private val intHolderH: Ref.IntRef,
    private val intHolderI: Ref.IntRef,
    private val intHolderJ: Ref.IntRef,
    private val layout: LinearLayout?
) : View.OnClickListener {
    /**
     * Same flow as ChooseOptionClickListener, but it lists echoOptions.
     */
    override fun onClick(view: View) {
        val g1 = PopupMenu(studio, label, studio.pendingActions)

        // The count comes from echoOptions, not enabledOptions, so the two lists can differ in
        // length.
        val length = studio.echoOptions.size

        for (i in 0 until length) {
            g1.addItem(
                Menu.NONE, Menu.NONE, Keyboard.createScaledTextView(
                    studio,
                    studio.echoOptions[i], 5.0
                )
            ) {
                // The stored index refers to echoOptions order, not to any position in
                // enabledOptions.
                intHolder.element = i
                label.text = "${studio.echoOptions[i]} ▾"
                label.setTextColor(Color.rgb(200, 0, 0))
                arrow.setTextColor(Color.rgb(200, 0, 0))

                button.visibility = View.VISIBLE
                // Invisible rather than gone, so the row keeps its width when the first option is
                // picked.
                if (i == 0) {
                    extra.visibility = View.INVISIBLE
                    arrow.visibility = View.INVISIBLE
                } else {
                    extra.visibility = View.VISIBLE
                    arrow.visibility = View.VISIBLE
                }
            }
        }

    }
}
