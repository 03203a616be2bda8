package org.obvibex.keyboard

import kotlin.jvm.internal.Ref
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.SlidePanel
import app.util.ResourcesKt.getStringRes
import org.obvibex.keyboardpro.R

/**
 * Applies the picked total and totalMax to events of the selected group, then returns the panel to
 * its idle look.
 */
internal class ApplyTotalListener(val studio: Studio, val button: Button, val titleView: TextView, val hintView: TextView, val doubleHolder: Ref.DoubleRef, val total: Ref.IntRef, val totalMax: Ref.IntRef, val oldTotal: Ref.IntRef, val oldTotalMax: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val group = studio.groups.indexOf(studio.selectedGroup)
        var totalCount = 0
        // With no selection, every event of the group is updated, and so is the group itself.
        if (studio.selectedViews.size == 0) {
            // An event's group index is the thousands part of its position
            for (event in studio.engine.events) {
                // Integer division: position 1250 gives group 1.
                if (event.position / 1000 == group) {
                    event.total = total.element
                    event.totalMax = totalMax.element
                    totalCount++
                }
            }
            studio.selectedGroup.setTotal(total.element)
            studio.selectedGroup.setTotalMax(totalMax.element)
        } else {
            for (selected in studio.selectedViews) {
                if (selected.getTag(R.string.ViewType) == "E") {
                    val list = studio.findEvents(selected)
                    val selectedEvent = list[0]
                    val nextEvent = list[1]
                    if (selectedEvent != null) {
                        // The count rises before the group check, so it includes events that lie
                        // outside the group.
                        totalCount++

                        if (selectedEvent.position / 1000 == group) {
                            selectedEvent.total = total.element
                            selectedEvent.totalMax = totalMax.element
                        }
                    }
                }
            }
        }
        // The count fills the dollar placeholder of the message, which is shown for 2000 ms.
        val message = AppUtils.fillTemplate1(getStringRes(R.string.XXNotesUpdated), "" + totalCount)
        SlidePanel(studio, Keyboard.createScaledTextView(studio, message), 10, 2000L, SlidePanel.POSITION_TOP)

        button.visibility = View.GONE
        titleView.setTextColor(Color.rgb(0, 0, 0))
        hintView.setTextColor(Color.rgb(0, 0, 0))
        // This overwrites the group values set in the no-selection branch, so the group keeps
        // oldTotal and oldTotalMax.
        studio.selectedGroup.setTotal(oldTotal.element)
        studio.selectedGroup.setTotalMax(oldTotalMax.element)
    }
}
