/*
 * Long-click handler that shows the studio's select-all menu and returns that call's result as the
 * consumed flag.
 */
package org.obvibex.keyboard

import android.view.View

internal class LongClickListenerA(private val studio: Studio) : View.OnLongClickListener {
	override fun onLongClick(v: View): Boolean {
		return studio.showSelectAllMenu()
		}
	}
