/*
 * Downloads one private voice file and passes it through Keyboard.cryptFile into a copy ending in
 * .mp4. It then deletes the downloaded file and hands the .mp4 path to Chat.showVoiceMessage on
 * the UI thread. If the URL is already in AppUtils.downloadingUrls, the thread stops at once. On
 * an IOException the textView shows a no-connection message instead. The context must be an
 * Activity, because the UI steps cast it.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import java.io.IOException
import java.net.MalformedURLException

class VoiceLoaderThread(private val fileName: String, private val context: Context, private val pathPrefix: String, private val layout: LinearLayout, private val textView: TextView)
    : Thread() {

    override fun run() {
        try {
            val url = "https://musickeys.example/keyboard/privatevoice/$fileName"

            AppUtils.log("Voice: URL WAS $url")

            // Download the Voice for the user and send it to the specified view
            if (!AppUtils.downloadingUrls.contains(url)) {
                AppUtils.downloadFile(context, url, pathPrefix + fileName)
            } else {
                // Returning here leaves layout and textView untouched, and this thread skips the
                // crypt and display steps below.
                AppUtils.log("Voice: Don't download $url twice! - Give the first try some time!")
                return
            }

            // Only reached after this thread's own download has completed, so it crypts
            // the finished file.
            Keyboard.cryptFile(context, pathPrefix + fileName, pathPrefix + fileName + ".mp4", Keyboard.fileKey())
            AppUtils.FileHelper.deleteFile(pathPrefix + fileName)

            // Send the file to the UI through  our originating thread.
            (context as Activity).runOnUiThread {
                try {
                    Chat.showVoiceMessage(context, layout, textView, pathPrefix + fileName + ".mp4")
                } catch (err: OutOfMemoryError) {
                }
            }

        } catch (err: MalformedURLException) {
            AppUtils.log("Voice: Malformed URL" + err.message)
        } catch (err: IOException) {
            (context as Activity).runOnUiThread {
                try {
                    textView.text = "No internet connection or file expired."
                    textView.textSize = 20f
                } catch (err: OutOfMemoryError) {
                }
            }

            if (err.message.toString().contains("https://musickeys.example/"))
                AppUtils.log("ImageSelector: IO Exception: File missing: $pathPrefix$fileName.jpg")
            else
                AppUtils.log("ImageSelector: IO Exception : " + err.message)
        }

    }
}
