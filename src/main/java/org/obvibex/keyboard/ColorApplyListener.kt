/*
 * Click handler that applies the velocity in the shared float holder to notes of the selected
 * group, after locking the studio. With no selection, it updates every player event whose channel
 * / 1000 equals the group's index and sets the group's volume. With a selection, it updates both
 * events found for each selected entity view. It then reports the count, hides the apply button
 * and resets the label to black.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.SlidePanel
import app.util.ResourcesKt.getStringRes

internal class ColorApplyListener(
    private val studio: Studio,
    private val floatHolder: Ref.FloatRef,
    private val buttonHolder: Ref.ObjectRef<*>,
    private val label: TextView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val roto = studio.groups.indexOf(studio.selectedGroup )
        studio.setLocked(true)
        var count = 0
        if (studio.selectedViews.size == 0)
        {
            // Integer division maps a channel to its group, e.g. channel 3012 belongs to group 3.
            for (z in studio.player.events) {
                if (z.channel / 1000 == roto) {
                    z.velocity = floatHolder.element
                    count++
                }
                studio.selectedGroup.volume = floatHolder.element
            }
        }
        else
        {
            for (z in studio.selectedViews) {
                if (z.getTag(R.string.ViewType) == "E") {
                    // Each of the two events is checked on its own, because either may be null or
                    // may belong to another group.
                    val (event1, event2) = studio.findEvents(z)
                    if (event1 != null) {
                        count ++
                        if (event1.channel / 1000 == roto) {
                            event1.velocity = floatHolder.element
                        }
                    }
                    if (event2 != null) {
                        if (event2.channel / 1000 == roto) {
                            event2.velocity = floatHolder.element
                        }
                    }
                }
            }
        }
        SlidePanel(
            studio, Keyboard.createScaledTextView(
                studio, AppUtils.fillTemplate1(
                    getStringRes(R.string.XXNotesUpdated), count.toString()
                )
            ), 10, 2000, SlidePanel.POSITION_TOP
        )
        (buttonHolder.element as Button).visibility = View.GONE
        label.setTextColor(Color.rgb(0, 0, 0))
    }

}
