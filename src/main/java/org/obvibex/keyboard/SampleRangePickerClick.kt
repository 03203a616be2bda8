package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import app.util.PopupMenu

class SampleRangePickerClick(
    private val context: Context,
    private val label: TextView,
    private val list: ArrayList<Runnable>,
    private val slot: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val popup = PopupMenu(context as Activity, label, list)

        // Entries start right after lastMelodicIndex: with lastMelodicIndex 20 and drumCount
        // 5, indices 21 to 25 are listed.
        for (i in Instruments.lastMelodicIndex + 1..Instruments.lastMelodicIndex + Instruments.drumCount) {
            popup.addItem(
                0,
                0,
                Keyboard.createScaledTextView(context, Instruments.instruments[i].name, 5.0),
                Runnable {
                    // Writes into the current drum style, so each style keeps its
                    // own choice per slot.
                    BackingTrack.drumStyles[Keyboard.backingStyleDrum].notes[slot] = i
                    label.text = "${Instruments.instruments[i].name} ▾"
                    val inst = Instruments.instruments[BackingTrack.drumStyles[Keyboard.backingStyleDrum].notes[slot]]

                    // Missing samples load on a new thread so the pick returns at once.
                    if (!inst.samplesLoaded) {
                        Thread { inst.loadSamples(context) }.start()
                    }
                })
        }
    }
}
