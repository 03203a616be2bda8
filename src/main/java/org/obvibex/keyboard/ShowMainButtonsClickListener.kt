/*
 * Click handler that re-enables the studio and shows multiselect2 in place of multiselectButton,
 * leaving the selection and multiselectLayout as they are.
 */
package org.obvibex.keyboard

import android.view.View

internal class ShowMainButtonsClickListener(private val studio: Studio) : View.OnClickListener {
	override fun onClick(v: View) {
		studio.setEnabled(true)
		studio.multiselect2.setVisibility(View.VISIBLE)
		studio.multiselectButton.setVisibility(View.GONE)
		}
	}
