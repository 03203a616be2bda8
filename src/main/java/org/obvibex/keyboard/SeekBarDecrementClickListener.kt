/*
 * Click handler that lowers the seek bar by one and rebuilds the entities; at progress 1 or below
 * it does nothing, so this button never goes under 1.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.SeekBar

internal class SeekBarDecrementClickListener(
		private val studio: Studio,
		private val seekBar: SeekBar)
	: View.OnClickListener {
	override fun onClick(v: View) {
		if (seekBar.progress > 1) {
			seekBar.setProgress(seekBar.progress - 1)
			studio.rebuildEntities()
			}
		}
	}
