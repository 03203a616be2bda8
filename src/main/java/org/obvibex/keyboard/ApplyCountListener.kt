/*
 * Pushes the fade mode and strength held in count and countMax into events of the selected group
 * when the apply button is clicked. The holders are Ref objects read only at click time, so
 * whatever last wrote them decides the values. With no views selected, every event of the group
 * changes; otherwise only the selected event views do. A sliding notice reports the count, then
 * the panel returns to its idle look.
 */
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
 * Applies the picked fade-in mode and strength to events of the selected group, then returns the
 * panel to its idle look.
 */
internal class ApplyCountListener(val studio: Studio, val button: Button, val titleView: TextView, val hintView: TextView, val doubleHolder: Ref.DoubleRef, val count: Ref.IntRef, val countMax: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val group = studio.groups.indexOf(studio.selectedGroup)
        var notesCount = 0
        if (studio.selectedViews.size == 0) {
            // An event's group index is the thousands part of its channel
            for (note in studio.player.events) {
                // Integer division: channel 3999 gives group 3.
                if (note.channel / 1000 == group) {
                    note.param2 = count.element
                    note.value4 = countMax.element
                    notesCount++
                }
            }
            studio.selectedGroup.fadeMode = count.element
            studio.selectedGroup.fadeStrength = countMax.element
        } else {
            for (selected in studio.selectedViews) {
                if (selected.getTag(R.string.ViewType) == "E") {
                    // findEvents yields two slots: slot 0 is this view's event and may be null;
                    // slot 1 is not read.
                    val list = studio.findEvents(selected)
                    val selectedEvent = list[0]
                    val nextEvent = list[1]
                    if (selectedEvent != null) {
                        // Counted before the group check, so a selected event of another group
                        // raises the total but keeps its values.
                        notesCount++

                        if (selectedEvent.channel / 1000 == group) {
                            selectedEvent.param2 = count.element
                            selectedEvent.value4 = countMax.element
                        }
                    }
                }
            }
        }
        val message = AppUtils.fillTemplate1(getStringRes(R.string.XXNotesUpdated), "" + notesCount)
        SlidePanel(studio, Keyboard.createScaledTextView(studio, message), 10, 2000L, SlidePanel.POSITION_TOP)

        button.visibility = View.GONE
        titleView.setTextColor(Color.rgb(0, 0, 0))
        hintView.setTextColor(Color.rgb(0, 0, 0))
        // Runs after either branch, so a selection-only apply also sets the group's fade fields.
        studio.selectedGroup.fadeMode = count.element
        studio.selectedGroup.fadeStrength = countMax.element
    }
}
