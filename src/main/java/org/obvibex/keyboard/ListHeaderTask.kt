/*
 * Adds a white header to the container. Its text is the second element of items, which must be a
 * String, and the container must not be null.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

internal class ListHeaderTask(private val items: MutableList<*>, private val container: LinearLayout?) : Runnable {
    override fun run() {
        val listHeader: TextView = Keyboard.createScaledTextView(
            Keyboard.activity!!, items[1] as String, 3.0
        )
        listHeader.setTextColor(Color.WHITE)
        container!!.addView(listHeader)
    }
}
