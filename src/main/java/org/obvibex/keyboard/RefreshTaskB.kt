/*
 * Runnable that passes the studio to studio.runInBackground when run.
 */
package org.obvibex.keyboard

internal class RefreshTaskB(private val studio: Studio) : Runnable {
	override fun run() {
		studio.runInBackground(studio)
	}
}
