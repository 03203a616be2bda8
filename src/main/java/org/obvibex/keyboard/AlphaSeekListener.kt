/*
 * Seek bar listener that copies the bar's progress into a label and a shared float holder. It then
 * turns the label red and shows a hidden button so the new value can be applied.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AlphaSeekListener internal constructor(private val label: TextView, private val floatHolder: Ref.FloatRef, private val buttonHolder: Ref.ObjectRef<*>) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        label.text = progress.toString()
        // Progress is scaled down by 100, e.g. 75 becomes 0.75.
        floatHolder.element = progress / 100.0f
        label.setTextColor(Color.rgb(200,0,0))
        (buttonHolder.element as Button).visibility = View.VISIBLE
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

}
