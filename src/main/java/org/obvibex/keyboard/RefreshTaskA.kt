/*
 * Runnable that hands the studio to its own runInBackground method.
 */
package org.obvibex.keyboard

internal class RefreshTaskA(private val studio: Studio) : Runnable {
	override fun run() {
		studio.runInBackground(studio)
	}
}
