/*
 * Singleton Runnable with an empty run, usable where some task is required.
 */
package org.obvibex.keyboard

object NoOpTaskC : Runnable {
	override fun run() {
	}
}
