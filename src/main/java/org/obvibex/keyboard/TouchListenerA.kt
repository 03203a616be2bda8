/*
 * Touch listener that passes both the view and the event to studio.onEntityTouch and returns its
 * consumed flag.
 */
package org.obvibex.keyboard

import android.view.MotionEvent
import android.view.View

class TouchListenerA(private val studio: Studio) : View.OnTouchListener {
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		return studio.onEntityTouch(v, event)
		}
	}
