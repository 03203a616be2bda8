package org.obvibex.keyboard

import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.PopupMenu
import kotlin.jvm.internal.Ref

// Shows a popup with the range options and updates the anchor's label on selection.
internal class PrecisionMenuClickListener(
		private val studio: Studio,
		private val holder: Ref.ObjectRef<TextView>
	) : View.OnClickListener {

	override fun onClick(v: View) {
		val menu = PopupMenu(studio, holder.element, studio.pendingActions)
		val limit = studio.rangeOptions.size
		for (i in 0..<limit) {
			val option = studio.rangeOptions[i]
			// Each item captures its own index i, so choosing it applies that range option and
			// shows its label with a down arrow.
			menu.addItem(0, 0, Keyboard.createTextView(studio, option, 5.0), Runnable {
				studio.selectRangeOption(i)
				AppUtils.log("Setting precision to " + i)
				holder.element.setText(studio.rangeOptions[i] + " \u25BE")
				})
			}
		}

	}
