/*
 * Forwards every touch on the view to studio.onEntityTouch and returns its result as the consumed
 * flag.
 */
package org.obvibex.keyboard

import android.view.MotionEvent
import android.view.View

class StudioTouchListener(private val studio: Studio) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return studio.onEntityTouch(view, event)
    }
}
