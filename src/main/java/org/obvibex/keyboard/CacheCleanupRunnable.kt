/*
 * Runnable that, when run, passes its stored context to AppUtils.moveToBack.
 */
package org.obvibex.keyboard

import android.content.Context
import app.util.AppUtils

internal class CacheCleanupRunnable(private val context: Context) : Runnable {
    override fun run() {
        AppUtils.moveToBack(context)
    }
}
