/*
 * Registers the audio file at filePath in the MediaStore as a ringtone, notification and alarm
 * sound, not as music, and makes it the default ringtone. It then shows a success popup with a
 * check image. Any earlier MediaStore row for the same path is deleted before the new row is
 * inserted. A failure at any step, including any Throwable from setting the ringtone, ends in an
 * error popup that shows the exception message.
 */
package org.obvibex.keyboard

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.provider.MediaStore
import app.util.AppUtils
import app.util.Popup
import java.io.File
import org.obvibex.keyboardpro.R

class RingtoneSetterRunnable(private val filePath: String, private val title: String, private val context: Context, private val list: ArrayList<*>) : Runnable {

    override fun run() {
        try {
            val mediaPath = File(filePath)
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, mediaPath.absolutePath)
            values.put(MediaStore.MediaColumns.TITLE, title)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg3")
            values.put(MediaStore.MediaColumns.SIZE, mediaPath.length())
            values.put(MediaStore.Audio.Media.ARTIST, Keyboard.lastSongTitle)
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            values.put(MediaStore.Audio.Media.IS_ALARM, true)
            values.put(MediaStore.Audio.Media.IS_MUSIC, false)

            val uri = MediaStore.Audio.Media.getContentUriForPath(mediaPath.absolutePath)
            // Deleting rows with the same DATA path first means setting the same file again leaves
            // one row.
            context.contentResolver.delete(uri!!, MediaStore.MediaColumns.DATA + "=?", arrayOf(mediaPath.absolutePath))
            val newUri = context.contentResolver.insert(uri, values)

            try {
                RingtoneManager.setActualDefaultRingtoneUri(context.applicationContext, RingtoneManager.TYPE_RINGTONE, newUri)
            } catch (t: Throwable) {
                // Wrapping the Throwable as an Exception lets the outer catch show the error
                // popup; only its message is kept.
                throw Exception(t.localizedMessage)
            }

            Popup(context, list, Keyboard.getStringResource(R.string.NewRingtone), Keyboard.getStringResource(R.string.OK)).addImage(context, R.drawable.haken, Keyboard.dpToPx(20f), Keyboard.dpToPx(20f))
        } catch (e: Exception) {
            AppUtils.log("Exception caught!!! " + e.localizedMessage)
            Popup(context, list, Keyboard.getStringResource(R.string.ErrorRingtone) + "\n\n (" + e.localizedMessage + ")", Keyboard.getStringResource(R.string.OK))
        }

    }
}
