/*
 * Calls Room2.showTutorial with 2 and the context captured at construction.
 */
package org.obvibex.keyboard

import android.content.Context

internal class ShowDialogTask(private val context: Context) : Runnable {
    override fun run() {
        Room2.showTutorial(2, context)
    }
}
