/*
 * Touch listener that passes only the event to studio.processTouch, dropping the view, and returns
 * its result.
 */
package org.obvibex.keyboard

import android.view.MotionEvent
import android.view.View

class TouchListenerB(private val studio: Studio) : View.OnTouchListener {
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		return studio.processTouch(event)
		}

	}
