/*
 * Click handler that raises the seek bar by one and rebuilds the entities; at 400 or above it does
 * nothing, so this button never passes 400.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.SeekBar

internal class SeekBarIncrementClickListener(
		private val studio: Studio,
		private val seekBar: SeekBar)
	: View.OnClickListener {
	override fun onClick(v: View) {
		if (seekBar.progress < 400) {
			seekBar.setProgress(seekBar.progress + 1)
			studio.rebuildEntities()
			}
		}
	}
