/*
 * Stateless Runnable object whose run returns at once without any effect.
 */
package org.obvibex.keyboard

object NoOpTaskB : Runnable {
	override fun run() {
	}
}
