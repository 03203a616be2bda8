package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.SlidePanel
import org.obvibex.keyboardpro.R

internal class ChatBanUserTask(private val text : EditText, private val context : Context?, private val list : ArrayList<Runnable>, private val chat : Chat?, private val bdv : String,
		private val bid : Long, private val bannedName : String, private val explicitRadio : RadioButton, private val insultRadio : RadioButton, private val spamRadio : RadioButton,
		private val hoursPicker : NumberPicker, private val minutesPicker : NumberPicker) : Runnable {
	override fun run() {
		// A reason needs at least 6 characters; a shorter one reopens the dialog with the entered
		// text.
		if (text.text.toString().length < 6) {
			// Reason too short: reopen with the entered text and ask for a longer one
			Chat.helper.openChat(context, list, text.text.toString(), chat, bdv, bid, bannedName)
			SlidePanel(context as Activity, Keyboard.createTextView(context, "Please tell the reason of your ban in some words!"),
				10, 3000, SlidePanel.POSITION_TOP)
		} else {
			// The request runs on a separate thread, and every UI change is posted back with
			// runOnUiThread.
			val thread = object: Thread() {
				override fun run() {
					try {
						var reason = text.text.toString()
						// Prefixes stack when several radios are checked, so explicit plus spam
						// gives "Spam: Explicit: text".
						if (explicitRadio.isChecked) reason = "Explicit: $reason"
						if (insultRadio.isChecked) reason = "Insult: $reason"
						if (spamRadio.isChecked) reason = "Spam: $reason"
						val req = HttpRequest("https://keyboard-server.example/keyboard/ban153326123.php", "UTF-8")
						req.addHeaderField("User-Agent", "Music Keyboard")
						req.addFormField("n", Keyboard.lastSongTitle)
						req.addFormField("bn", bannedName)
						req.addFormField("user", Keyboard.deviceSerial)
						req.addFormField("cid", "${Keyboard.lastAdTime}")
						req.addFormField("bid", "$bid")
						req.addFormField("bdv", bdv)
						req.addFormField("hours", "${hoursPicker.value}")
						req.addFormField("minutes", "${minutesPicker.value}")
						req.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
						req.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
						req.addFormField("ver", "278")
						req.addFormField("lang", CountryLookup.getLanguage(context))
						req.addFormField("reason", reason)
						req.addFormField("ns", "${Keyboard.subscriptionTime}")
						// The response is treated as a list below: "[1]" means success, and two
						// entries mean message text.
						val res = req.finish()
						(context as Activity).runOnUiThread {
							AppUtils.log("Response: $res")
							if (res.toString() == "[1]") {
								SlidePanel(context as Activity, Keyboard.createTextView(context, "The user has been banned!"),
									10, 4000, SlidePanel.POSITION_TOP)
								Chat.helper.config?.close(context, true)
								chat!!.updateChat(false, 0)
							} else {
								// A two-entry response shows its second entry; anything else shows
								// the server error prefixed "A".
								when {
									res.size == 2 -> Popup(context, list, res[1], Keyboard.getStringResource(R.string.OK))
										.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
									else -> Popup(context, list, "A" + Keyboard.getStringResource(R.string.ErrorServer), Keyboard.getStringResource(R.string.OK))
										.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
								}
							}
						}
					} catch (ex: Exception) {
						(context as Activity).runOnUiThread {
							// The prefix "B" marks a request that threw, as opposed to "A" for an
							// unexpected reply.
							Popup(context, list, "B" + Keyboard.getStringResource(R.string.ErrorServer), Keyboard.getStringResource(R.string.OK))
								.addImage(context, R.drawable.info, Keyboard.dpToPx(20f), Keyboard.dpToPx(23f))
							AppUtils.log(ex.message)
						}
					}
				}
			}
			thread.start()
		}
	}
}
