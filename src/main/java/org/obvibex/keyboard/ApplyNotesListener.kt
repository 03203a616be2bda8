package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.SlidePanel
import app.util.getStringRes
import c.d.b.h.a_2
import c.d.b.h.c_2
import org.obvibex.keyboardpro.R

/**
 * Applies the picked notes and notesMax to events of the selected group, then returns the panel to
 * its idle look.
 */
internal class ApplyNotesListener(val studio: Studio, val button: Button, val titleView: TextView, val hintView: TextView, val doubleHolder: a_2, val notes: c_2, val notesMax: c_2, val oldNotes: c_2, val oldNotesMax: c_2, val layout: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        // indexOf gives -1 when selectedGroup is not in groups.
        val group = studio.groups.indexOf(studio.selectedGroup)
        var notesCount = 0
        // With no selection, every event of the group is updated, and so is the group itself.
        if (studio.selectedViews.size == 0) {
            // An event's group index is the thousands part of its position
            for (note in studio.engine.events) {
                // Integer division: position 2015 gives group 2.
                if (note.position / 1000 == group) {
                    note.notes = notes.a
                    note.notesMax = notesMax.a
                    notesCount++
                }
            }
            studio.selectedGroup.setNotes(notes.a)
            studio.selectedGroup.setNotesMax(notesMax.a)
        } else {
            for (selected in studio.selectedViews) {
                // Only views tagged "E" stand for events; any other view is skipped.
                if (selected.getTag(R.string.ViewType) == "E") {
                    val list = studio.findEvents(selected)
                    val selectedEvent = list[0]
                    val nextEvent = list[1]
                    if (nextEvent != null) {
                        // The count rises before the group check, so it includes events that lie
                        // outside the group.
                        notesCount++

                        if (nextEvent.position / 1000 == group) {
                            nextEvent.notes = notes.a
                            nextEvent.notesMax = notesMax.a
                        }
                    }
                }
            }
        }
        // The count fills the dollar placeholder of the message, which is shown for 2000 ms.
        val message = AppUtils.fillDollarTemplate(getStringRes(R.string.XXNotesUpdated), "" + notesCount)
        SlidePanel(studio, Keyboard.createScaledTextView(studio, message), 10, 2000L, SlidePanel.dp.gravity)

        button.visibility = View.GONE
        titleView.setTextColor(Color.rgb(0, 0, 0))
        hintView.setTextColor(Color.rgb(0, 0, 0))
        // This overwrites the group values set in the no-selection branch, so the group keeps
        // oldNotes and oldNotesMax.
        studio.selectedGroup.setNotes(oldNotes.a)
        studio.selectedGroup.setNotesMax(oldNotesMax.a)
    }
}
