/*
 * Runnable that, when run, hands its stored context and list to Keyboard.refresh.
 */
package org.obvibex.keyboard

import android.content.Context

internal class ContextListRefreshRunnable(private val context: Context, private val list: ArrayList<*>) : Runnable {
    override fun run() {
        Keyboard.refresh(context, list)
    }
}
