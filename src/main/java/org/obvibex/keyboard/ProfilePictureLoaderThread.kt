/*
 * Background thread that fetches one profile picture by id through AppUtils.downloadWithCache and
 * then shows it in the optional view on the UI thread, scaled equally on both axes. Any
 * IOException puts fallbackRes in the view instead. An OutOfMemoryError during either image step
 * shows a Popup built with the list. The context must be an Activity, because both UI steps cast
 * it.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import app.util.AppUtils
import app.util.Popup
import java.io.IOException
import java.net.MalformedURLException
import org.obvibex.keyboardpro.R

class ProfilePictureLoaderThread(
        private val context: Context, private val id: Long, private val view: ImageView?, private val scale: Double, private val list: ArrayList<*>,
        private val fallbackRes: Int) : Thread() {

    override fun run() {
        try {
            AppUtils.downloadWithCache(context, "", "https://musickeys.example/keyboard/profilepictures/$id.jpg", "profilepicture-$id", 1440)
            (context as Activity).runOnUiThread {
                try {
                    if (view != null)
                        // The path is cacheDir plus the same name used as the cache key above, so
                        // the two strings must change together.
                        Keyboard.setScaledImage(view, context.cacheDir.toString() + "/profilepicture-" + id, scale, scale)
                } catch (err: OutOfMemoryError) {
                    Popup(context, list, "Cannot load the profile picture: not enough memory.", Keyboard.getStringResource(R.string.OK))
                }
            }

        } catch (err: MalformedURLException) {
            AppUtils.log("Malformed URL" + err.message)
        } catch (err: IOException) {
            // An IOException without a message is logged generically; the fallback
            // image is set in either case.
            if (err.message != null) {
                AppUtils.log(if (err.message.toString().contains("https://musickeys.example/")) "IO Exception: File missing" else "IO Exception : " + err.message)
            } else {
                AppUtils.log("IO Exception")
            }
            (context as Activity).runOnUiThread {
                try {
                    view?.setImageResource(fallbackRes)
                } catch (err: OutOfMemoryError) {
                    Popup(context, list, "Cannot load the profile picture: not enough memory.", Keyboard.getStringResource(R.string.OK))
                }
            }
        }
    }
}
