package org.obvibex.keyboard

import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.PopupMenu
import kotlin.jvm.internal.Ref

internal class SecondaryPrecisionMenuClickListener(
		private val studio: Studio,
		private val anchorHolder: Ref.ObjectRef<TextView>,
	 	private val labelHolder: Ref.ObjectRef<TextView>
	) : View.OnClickListener {
	override fun onClick(v: View) {
		// The menu is anchored to one view while another is relabelled; both are read from holders
		// at click time.
		val menu = PopupMenu(studio, anchorHolder.element, studio.pendingActions)
		val limit = studio.lengthOptions.size
		for (i in 0..< limit) {
			val option = studio.lengthOptions[i]
			// Each item captures its own index i; the label shows that length option plus a down
			// arrow.
			menu.addItem(0, 0, Keyboard.createTextView(studio, option, 5.0), Runnable {
				studio.selectLengthOption(i)
				AppUtils.log("Setting precision to $i")
				labelHolder.element.setText(studio.lengthOptions[i] + " \u25BE")
				})
			}
		}


	}
