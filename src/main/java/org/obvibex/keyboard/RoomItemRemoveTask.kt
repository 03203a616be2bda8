/*
 * Empties the layout, detaches it from its parent and drops itself from Room2.pendingTasks. It
 * must run only once, because a second run finds no parent and the cast throws.
 */
package org.obvibex.keyboard

import android.view.ViewGroup
import android.widget.LinearLayout

class RoomItemRemoveTask(private val layout: LinearLayout) : Runnable {
    override fun run() {
        layout.removeAllViews()
        val par: ViewGroup = layout.parent as ViewGroup
        par.removeView(layout)
        Room2.pendingTasks.remove(this)
    }
}
