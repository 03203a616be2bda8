/*
 * Runnable that, when run, passes its context, list and callback on to Keyboard.refreshAndRun.
 */
package org.obvibex.keyboard

import android.content.Context

internal class ContextListRunnable(private val context: Context, private val list: ArrayList<*>, private val callback: Runnable) : Runnable {
    override fun run() {
        Keyboard.refreshAndRun(context, list, callback)
    }
}
