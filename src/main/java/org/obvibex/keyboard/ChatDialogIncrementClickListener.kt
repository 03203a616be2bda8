/*
 * Click listener that raises the panel's maxRows by 100 and then reloads the chart from position 0
 * with the stored row and button.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.Button

internal class ChatDialogIncrementClickListener(private val panel : ChartsPanel, private val row : Int, private val button : Button) : View.OnClickListener {
	override fun onClick(v : View) {
		panel.maxRows += 100
		panel.loadChart(0, row, button)
	}
}
