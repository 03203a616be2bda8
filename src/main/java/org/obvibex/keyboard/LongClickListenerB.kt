/*
 * Long-click handler that opens the studio's select-all menu and reports its result as consumed or
 * not.
 */
package org.obvibex.keyboard

import android.view.View

internal class LongClickListenerB(private val studio: Studio) : View.OnLongClickListener {
	override fun onLongClick(v: View): Boolean {
		return studio.showSelectAllMenu()
		}
	}
