/*
 * Turns any Runnable into a click listener that runs it on every click.
 */
package org.obvibex.keyboard

import android.view.View

internal class RunOnClickListener(private val runnable: Runnable) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.run()
    }
}
