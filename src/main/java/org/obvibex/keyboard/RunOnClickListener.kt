package org.obvibex.keyboard

import android.view.View

/**
 * Clicking the view runs the given RemoveLayoutRunnable directly on the click thread.
 */
internal class RunOnClickListener(private val removeLayoutRunnable: RemoveLayoutRunnable) : View.OnClickListener {
    override fun onClick(view: View?) {
        removeLayoutRunnable.run()
    }
}
