/*
 * Unregisters itself from Chat.closeList, then empties, hides and drops Chat.layout when one is
 * set.
 */
package org.obvibex.keyboard

import android.view.View

class RemoveLayoutRunnable : Runnable {
    override fun run() {
        Chat.closeList.remove(this)
        if (Chat.layout != null) {
            Chat.layout!!.removeAllViews()
            Chat.layout!!.visibility = View.GONE
            Chat.layout = null
        }
    }
}
