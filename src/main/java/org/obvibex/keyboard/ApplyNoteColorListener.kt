/*
 * Click handler that writes a chosen mode and strength into notes of the selected group and also
 * stores them on the group. With no selection, it updates every player event whose channel maps to
 * that group. Otherwise, it updates only the first event found for each selected entity view. A
 * slide panel then reports the counted notes, the apply button is hidden, and both labels go back
 * to black.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.SlidePanel
import app.util.ResourcesKt.getStringRes

internal class ApplyNoteColorListener(
    private val studio: Studio,
    private val button: Button,
    private val label1: TextView,
    private val label2: TextView,
    private val holder: Ref.DoubleRef,
    private val newMode: Ref.IntRef,
    private val newStrength: Ref.IntRef,
    private val prevMode: Ref.IntRef,
    private val prevStrength: Ref.IntRef,
    private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // roto is the selected group's position in the list, and it is compared with channel /
        // 1000.
        val roto = studio.groups.indexOf(studio.selectedGroup )
        var count = 0
        if (studio.selectedViews.size == 0)
        {
            for (z in studio.player.events) {
                // Integer division maps a channel to its group, e.g. channel 2005 gives group 2.
                if (z.channel / 1000 == roto) {
                    z.sustain1 = newMode.element
                    z.value1 = newStrength.element
                    count++
                }
            }
            studio.selectedGroup.rotoMode = newMode.element
            studio.selectedGroup.rotoStrength = newStrength.element
        }
        else
        {
            for (z in studio.selectedViews) {
                // Only views tagged "E" are handled, and only the first event that findEvents
                // returns is changed.
                if (z.getTag(R.string.ViewType) == "E") {
                    val (event1, event2) = studio.findEvents(z)
                    if (event1 != null) {
                        count ++
                        if (event1.channel / 1000 == roto) {
                            event1.sustain1 = newMode.element
                            event1.value1 = newStrength.element
                        }
                    }
                }
            }
        }
        // The count is filled into the notes-updated template and shown at the top of the screen.
        SlidePanel(
            studio, Keyboard.createScaledTextView(
                studio, AppUtils.fillTemplate1(
                    getStringRes(R.string.XXNotesUpdated), count.toString()
                )
            ), 10, 2000, SlidePanel.POSITION_TOP
        )
        button.visibility = View.GONE
        label1.setTextColor(Color.rgb(0, 0, 0))
        label2.setTextColor(Color.rgb(0, 0, 0))
        // The group's stored mode and strength are set here whichever branch ran.
        studio.selectedGroup.rotoMode = newMode.element
        studio.selectedGroup.rotoStrength = newStrength.element
    }

}
