/*
 * Singleton Runnable whose run method returns without doing anything.
 */
package org.obvibex.keyboard

internal object ChatNoopRunnableCs : Runnable {
	override fun run() = Unit
}
