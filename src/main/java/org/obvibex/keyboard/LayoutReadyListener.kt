/*
 * Global-layout callback that waits until the anchor view has a nonzero measured width and height,
 * then unregisters itself and loads the song named by studio.caption.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver

class LayoutReadyListener(private val anchor: View, private val studio: Studio) : ViewTreeObserver.OnGlobalLayoutListener {
	override fun onGlobalLayout() {
		if (anchor.getMeasuredWidth() > 0 && anchor.getMeasuredHeight() > 0) {
			// Removing itself first keeps later layout passes from loading the song again.
			anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this)
			studio.loadSong(studio.caption)
			}
		}
	}
