/*
 * Singleton Runnable whose run method returns without doing anything.
 */
package org.obvibex.keyboard

internal object ChatNoopRunnableFe : Runnable {
	override fun run() = Unit
}
