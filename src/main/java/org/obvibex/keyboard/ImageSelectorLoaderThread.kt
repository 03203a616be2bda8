package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.util.AppUtils
import java.io.IOException
import java.net.MalformedURLException
import org.obvibex.keyboardpro.R

/**
 * Downloads a private image to pathPrefix + fileName, writes a crypted copy with suffix .jpg,
 * deletes the download, then decodes the .jpg copy into view on the UI thread. The context must be
 * an Activity.
 */
class ImageSelectorLoaderThread(
        private val fileName: String, private val context: Context, private val pathPrefix: String, private val view: ImageView?) : Thread() {

    override fun run() {
        try {
            val url = "https://musickeys.example/keyboard/privatefiles/$fileName"

            // If this URL is already downloading, this thread stops and leaves the crypt step to
            // the running download.
            if (!AppUtils.downloadingUrls.contains(url)) {
                AppUtils.log("ImageSelector: Downloading $fileName!")
                AppUtils.downloadFile(context, url, pathPrefix + fileName)
            } else {
                AppUtils.log("ImageSelector: Don't download " + url + " twice! - Give the first try some time!")
                return
            }

            Keyboard.cryptFile(context, pathPrefix + fileName, pathPrefix + fileName + ".jpg", Keyboard.fileKey())
            AppUtils.FileHelper.deleteFile(pathPrefix + fileName)

            (context as Activity).runOnUiThread {
                try {
                    AppUtils.log("ImageSelector: Trying to set Image $fileName")
                    val ILoaded = BitmapFactory.decodeFile(pathPrefix + fileName + ".jpg")
                    // A null bitmap from decodeFile leaves the view unchanged.
                    if (view != null && ILoaded != null) {
                        view.setImageBitmap(ILoaded)
                        AppUtils.log("ImageSelector: Setting Image $fileName")
                    }
                } catch (err: OutOfMemoryError) {
                }
            }

        } catch (err: MalformedURLException) {
            AppUtils.log("ImageSelector: Malformed URL" + err.message)
        } catch (err: IOException) {
            (context as Activity).runOnUiThread {
                // Any IOException, from download or crypt, shows the no-connection drawable.
                try {
                    AppUtils.log("ImageSelector: No Connection!")
                    view?.setImageResource(R.drawable.noconnection)
                } catch (err: OutOfMemoryError) {
                }
            }

            // Messages naming the server URL are logged as a missing file.
            if (err.message.toString().contains("https://musickeys.example/"))
                AppUtils.log("ImageSelector: IO Exception: File missing: $pathPrefix$fileName.jpg")
            else
                AppUtils.log("ImageSelector: IO Exception : " + err.message)
        }

    }
}
