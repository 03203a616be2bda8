/*
 * Runnable that builds the studio's main popup on the menu button with six song actions and an
 * export entry. Load and Save As pass an empty string, while Discard Changes and Save pass
 * studio.caption. The export entry opens a second popup whose three choices each save under the
 * current caption before handing the studio, player, pendingActions and caption to a
 * KeyboardWidget routine.
 */
package org.obvibex.keyboard

import app.util.PopupMenu
import app.util.ResourcesKt.getStringRes
import org.obvibex.keyboardpro.R

internal class ShowMenuTask(private val studio: Studio) : Runnable {

	override fun run() {
		val menu = PopupMenu(studio, studio.menuButton, studio.pendingActions)
		// Every item takes an icon resource, the number 5 and a text view from
		// Keyboard.createTextView.
		menu.addItem(R.drawable.empty, 5, Keyboard.createTextView(studio, getStringRes(R.string.NewSong)), Runnable {
			studio.reset()
			})
		menu.addItem(R.drawable.empty, 5, Keyboard.createTextView(studio, getStringRes(R.string.Load)), Runnable {
			studio.loadSong("")
			})
		menu.addItem(R.drawable.trashcan, 5, Keyboard.createTextView(studio, getStringRes(R.string.DiscardChanges)), Runnable {
			// The same reload that LayoutReadyListener runs after the first layout.
			studio.loadSong(studio.caption)
			})
		menu.addItem(R.drawable.trashcan, 5, Keyboard.createTextView(studio, getStringRes(R.string.DeleteSong)), Runnable {
			studio.confirmDelete()
			})
		menu.addItem(R.drawable.empty, 5, Keyboard.createTextView(studio, getStringRes(R.string.Save)), Runnable {
			studio.saveRecording(studio.caption)
			})
		menu.addItem(R.drawable.empty, 5, Keyboard.createTextView(studio, getStringRes(R.string.SaveAs)), Runnable {
			studio.saveRecording("")
			})

		// The export item is kept in export; its submenu is built only when the
		// item is chosen, anchored on that item.
		studio.export = menu.addItem(R.drawable.empty, 5, Keyboard.createTextView(studio, "Export MP3..."), Runnable {
			// Built on each click, so every opening creates a fresh submenu anchored on the stored
			// export item.
			val export = PopupMenu(studio, studio.export, studio.pendingActions)
			export.addItem(R.drawable.share, 5, Keyboard.createTextView(studio, "Share", 5.0), Runnable {
				// Saving first means the share step runs only after the song under this caption
				// has been written.
				studio.saveRecording(studio.caption)
				KeyboardWidget.shareRecording(studio, studio.player, studio.pendingActions, studio.caption)
				})
			export.addItem(R.drawable.ringtone, 5, Keyboard.createTextView(studio, "Set as Ringtone", 5.0), Runnable {
				studio.saveRecording(studio.caption)
				KeyboardWidget.makeRingtone(studio, studio.player, studio.pendingActions, studio.caption)
				})
			export.addItem(R.drawable.downloadgreen, 5, Keyboard.createTextView(studio, "Download", 5.0), Runnable {
				studio.saveRecording(studio.caption)
				KeyboardWidget.exportToMusic(studio, studio.player, studio.pendingActions, studio.caption)
				})
			})
		}
	}
