/*
 * Stores the clicked smiley's code in the shared selectedSmiley and shows its image in the
 * preview. The clicked view's tag must be a Chat.Smiley. Every listed view's background is cleared
 * before the clicked one is marked with translucent white.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.ImageView

internal class ChatSmileyClickListener(private val selectedImage : ImageView, private val smileyViews : ArrayList<ImageView>) : View.OnClickListener {
	override fun onClick(view : View) {
		val smiley = view.tag as Chat.Smiley
		selectedImage.setImageResource(smiley.imageRes)
		Chat.Smiley.selectedSmiley = smiley.code
		for (v in smileyViews)
			v.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00))
		view.setBackgroundColor(Color.argb(0x96, 0xFF, 0xFF, 0xFF))
	}
}
