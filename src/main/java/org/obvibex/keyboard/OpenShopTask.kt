/*
 * Runnable that starts the Shop activity, using the studio as the launching context.
 */
package org.obvibex.keyboard

import android.content.Intent

internal class OpenShopTask(private val studio: Studio) : Runnable {
	override fun run() {
		val shop = Intent(studio, Shop::class.java)
		studio.startActivity (shop)
		}
	}
