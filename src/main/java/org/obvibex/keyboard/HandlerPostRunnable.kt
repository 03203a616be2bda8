/*
 * Runnable that has Room2 schedule a refresh on its handler.
 */
package org.obvibex.keyboard

import android.os.Handler

internal class HandlerPostRunnable(private val handler: Handler) : Runnable {
    override fun run() {
        Room2.scheduleRefreshFor(handler)
    }
}
