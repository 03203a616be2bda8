/*
 * Pushes the echo mode and strength held in notes and notesMax into events of the selected group
 * when the apply button is clicked. Those Ref holders are read only now, at click time. An empty
 * selection targets every event whose channel falls in the group; a non-empty one targets only
 * selected views tagged as events. The number of counted events appears in a sliding notice before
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
 * Applies the picked echo mode and strength to events of the selected group, then returns the panel
 * to its idle look.
 */
internal class ApplyNotesListener(val studio: Studio, val button: Button, val titleView: TextView, val hintView: TextView, val doubleHolder: Ref.DoubleRef, val notes: Ref.IntRef, val notesMax: Ref.IntRef, val oldNotes: Ref.IntRef, val oldNotesMax: Ref.IntRef, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        // indexOf gives -1 if selectedGroup is not in groups.
        val group = studio.groups.indexOf(studio.selectedGroup)
        var notesCount = 0
        if (studio.selectedViews.size == 0) {
            // An event's group index is the thousands part of its channel
            for (note in studio.player.events) {
                // Integer division: channel 2015 gives group 2.
                if (note.channel / 1000 == group) {
                    note.param1 = notes.element
                    note.value3 = notesMax.element
                    notesCount++
                }
            }
            studio.selectedGroup.echoMode = notes.element
            studio.selectedGroup.echoStrength = notesMax.element
        } else {
            for (selected in studio.selectedViews) {
                if (selected.getTag(R.string.ViewType) == "E") {
                    // Slot 0 of the returned list is this view's event, possibly null; slot 1 is
                    // fetched but not read.
                    val list = studio.findEvents(selected)
                    val selectedEvent = list[0]
                    val nextEvent = list[1]
                    if (selectedEvent != null) {
                        // The count includes selected events from other groups, which the check
                        // below leaves unchanged.
                        notesCount++

                        if (selectedEvent.channel / 1000 == group) {
                            selectedEvent.param1 = notes.element
                            selectedEvent.value3 = notesMax.element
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
        studio.selectedGroup.echoMode = notes.element
        studio.selectedGroup.echoStrength = notesMax.element
    }
}
