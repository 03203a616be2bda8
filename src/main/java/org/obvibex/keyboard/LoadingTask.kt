/*
 * Toggles the room orientation, then shows a "Loading..." text in a slide panel at the top.
 */
package org.obvibex.keyboard

import app.util.SlidePanel

internal object LoadingTask : Runnable {
    override fun run() {
        Room2.toggleOrientation()
        val activity = Keyboard.activity
        SlidePanel(
            activity!!,
            Keyboard.createTextView(activity, "Loading..."),
            5, 2000,
            SlidePanel.POSITION_TOP
        )
    }
}
