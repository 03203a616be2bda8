/*
 * Adapts any Runnable to a click listener, running it once on every click.
 */
package org.obvibex.keyboard

import android.view.View

class RunOnClickListener(private val runnable: Runnable) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.run()
    }
}
