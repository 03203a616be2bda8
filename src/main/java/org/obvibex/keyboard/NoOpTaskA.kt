/*
 * Runnable singleton whose run does nothing, for places that need a task.
 */
package org.obvibex.keyboard

object NoOpTaskA : Runnable {
	override fun run() {
		}
	}
