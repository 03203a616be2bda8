/*
 * When run, loads the samples of the instrument at Instruments.pianoIndex using the given context.
 */
package org.obvibex.keyboard

import android.content.Context

class ContextPreloadRunnable(private val context: Context) : Runnable {
    override fun run() {
        Instruments.instruments.get(Instruments.pianoIndex).loadSamples(context)
    }
}
