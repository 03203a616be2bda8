/*
 * On click, shows a popup of the available melodic instruments next to the label. Picking one sets
 * it as the backing track instrument, updates the label and loads its samples in the background if
 * they are not loaded yet.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import app.util.PopupMenu

class InstrumentPickerClick(
    private val context: Context,
    private val label: TextView,
    private val list: ArrayList<Runnable>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The context must be an Activity, or this cast throws.
        val popup = PopupMenu(context as Activity, label, list)

        // Offers indices 1 to lastMelodicIndex inclusive; index 0 is never listed and
        // unavailable instruments are skipped.
        for (i in 1..Instruments.lastMelodicIndex) {
            if (!Instruments.instruments[i].isAvailable) continue
            popup.addItem(
                0,
                0,
                Keyboard.createScaledTextView(context, Instruments.instruments[i].name, 5.0),
                Runnable {
                    BackingTrack.instrument = i
                    label.text = "${Instruments.instruments[i].name} ▾"
                    // Read back through BackingTrack.instrument, which was just set to i, so this
                    // is the chosen instrument.
                    val inst = Instruments.instruments[BackingTrack.instrument]

                    if (!inst.samplesLoaded) {
                        Thread { inst.loadSamples(context) }.start()
                    }
                })
        }
    }
}
