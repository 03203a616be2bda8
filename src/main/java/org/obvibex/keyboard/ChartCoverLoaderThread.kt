/*
 * Background thread that fetches one chart cover by id through AppUtils.downloadWithCache and then
 * shows it scaled in the optional view on the UI thread. On an IOException it puts fallbackRes in
 * the view instead. An OutOfMemoryError while setting either image opens a Popup built with the
 * list. The context must be an Activity, because both UI steps cast it.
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

class ChartCoverLoaderThread(
        private val context: Context, private val id: Long, private val view: ImageView?, private val scale: Double, private val list: ArrayList<*>,
        private val fallbackRes: Int) : Thread() {

    override fun run() {
        try {
            AppUtils.downloadWithCache(context, "", "https://musickeys.example/keyboard/chartcovers/$id.jpg", "chartcover-$id", 1440)
            (context as Activity).runOnUiThread {
                try {
                    if (view != null)
                        // The path is cacheDir joined with the same name passed as the cache key
                        // to downloadWithCache, so the two strings must change together; scale is
                        // applied to both axes.
                        Keyboard.setScaledImage(view, context.cacheDir.toString() + "/chartcover-" + id, scale, scale)
                } catch (err: OutOfMemoryError) {
                    Popup(context, list, "Cannot load the song cover: not enough memory.", Keyboard.getStringResource(R.string.OK))
                }
            }

        } catch (err: MalformedURLException) {
            AppUtils.log("Malformed URL" + err.message)
        } catch (err: IOException) {
            AppUtils.log(if (err.message.toString().contains("https://musickeys.example/")) "IO Exception: File missing" else "IO Exception : " + err.message)

            (context as Activity).runOnUiThread {
                try {
                    view?.setImageResource(fallbackRes)
                } catch (err: OutOfMemoryError) {
                    Popup(context, list, "Cannot load the song cover: not enough memory.", Keyboard.getStringResource(R.string.OK))
                }
            }
        }
    }
}
