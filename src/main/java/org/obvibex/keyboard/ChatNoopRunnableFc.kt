/*
 * Singleton Runnable whose run method does nothing at all when called.
 */
package org.obvibex.keyboard

internal object ChatNoopRunnableFc : Runnable {
	override fun run() = Unit
}
