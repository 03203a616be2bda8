/*
 * Runnable whose only action is calling redo on the given studio.
 */
package org.obvibex.keyboard

internal class AcTask(private val studio: Studio)
	: Runnable {

	override fun run() {
		studio.redo()
		}

	}
