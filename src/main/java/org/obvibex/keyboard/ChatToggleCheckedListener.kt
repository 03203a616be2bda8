/*
 * Ignores isChecked and flips decayTime between 0 and 1 (1 - 1 = 0, 1 - 0 = 1), then saves the
 * settings.
 */
package org.obvibex.keyboard

import android.widget.CompoundButton

internal object ChatToggleCheckedListener : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(button : CompoundButton, isChecked : Boolean) {
		Keyboard.decayTime = 1 - Keyboard.decayTime
		Keyboard.saveSettings("")
	}
}
