package org.obvibex.keyboard

import android.content.Intent
import app.util.AppUtils
import app.util.CountryLookup

class RemixAndExit(private val studio: Studio) : Runnable {
    override fun run() {
        KeyboardWidget.hintsEnabled = true
        KeyboardWidget.lastMessage = studio.caption

        // In right-to-left layouts the pan sign is kept, otherwise flipped, before the pixels are
        // converted to a tick position.
        KeyboardWidget.playbackPosition = studio.pixelsToTicks(
            if (CountryLookup.rightToLeft) studio.zoomView.panX else -studio.zoomView.panX,
            0
        ).toInt()

        AppUtils.log("Remix: Remixing ${studio.caption} from position ${KeyboardWidget.playbackPosition}")
        // The recording is written before Main is launched.
        studio.saveRecording(studio.caption)

        val intent = Intent(studio, Main::class.java)
        studio.startActivity(intent)
    }
}
