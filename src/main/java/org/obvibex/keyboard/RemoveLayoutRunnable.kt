package org.obvibex.keyboard

import android.view.View

class RemoveLayoutRunnable : Runnable {
    override fun run() {
        // It unregisters itself first; a second run then only repeats that step, because the
        // layout is already null.
        Chat.Companion.getPendingRemovals().remove(this)
        if (Chat.Companion.layout != null) {
            Chat.Companion.layout!!.removeAllViews()
            Chat.Companion.layout!!.visibility = View.GONE
            Chat.Companion.layout = null
        }
    }
}
