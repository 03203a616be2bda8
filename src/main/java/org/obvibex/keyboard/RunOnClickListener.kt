package org.obvibex.keyboard

import android.view.View

/**
 * Clicking the view runs the given Runnable directly on the click thread.
 */
internal class RunOnClickListener(private val runnable: Runnable) : View.OnClickListener {
    override fun onClick(view: View?) {
        runnable.run()
    }
}
