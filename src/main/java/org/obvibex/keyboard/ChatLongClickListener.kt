/*
 * Click listener that shows an info popup on the chat; confirming it with OK runs
 * ChatResetKeyboardTask, and the popup is registered in the helper's closeList.
 */
package org.obvibex.keyboard

import android.view.View
import app.util.Popup
import org.obvibex.keyboardpro.R

internal class ChatLongClickListener(private val chat : Chat) : View.OnClickListener {
	override fun onClick(view : View) {
		Popup(chat, Chat.helper.closeList, Keyboard.getStringResource(R.string.ChatLongClick), Keyboard.getStringResource(R.string.OK), ChatResetKeyboardTask)
			.addImage(chat, R.drawable.info, Keyboard.dpToPx(40f), Keyboard.dpToPx(40f))
	}
}
