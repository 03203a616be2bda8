/*
 * Seek-bar listener that, on each progress change, shows the value as text, writes it to
 * player.timeSignature and locks the studio, while entities are rebuilt only when the touch is
 * released.
 */
package org.obvibex.keyboard

import android.widget.SeekBar
import android.widget.TextView

class SeekBarChangeListener(
		private val studio: Studio,
		private val label: TextView
	) : SeekBar.OnSeekBarChangeListener {

	override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
		label.setText(progress.toString())
		studio.player.timeSignature = progress
		studio.setLocked(true)
		}

	override fun onStartTrackingTouch(sb: SeekBar) {}

	override fun onStopTrackingTouch(sb: SeekBar) {
		// Rebuilding here rather than in onProgressChanged gives one rebuild per drag.
		studio.rebuildEntities()
		}
	}
