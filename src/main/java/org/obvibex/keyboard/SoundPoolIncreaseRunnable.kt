/*
 * Grows the SoundPlayer stream count by one when playback has been reliable. It then resets the
 * counters, releases the player and clears every instrument's samplesLoaded flag before running
 * the optional callback.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import app.util.SoundPlayer

internal class SoundPoolIncreaseRunnable(private val callback: Runnable?) : Runnable {
    override fun run() {
        // All three must hold: fewer than 0.5% failed plays, more than 2000 plays and under 22
        // streams. For example, 8 failures in 2400 plays (0.0033) at 12 streams moves the count to
        // 13, so 22 is the highest count this can reach.
        if (SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount < 0.005 && SoundPlayer.playCount > 2000 && SoundPlayer.maxStreams < 22) {
            AppUtils.log("Soundpool: Increasing streams by 1 to " + (SoundPlayer.maxStreams + 1) + " with Error Rate " + SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount)
            SoundPlayer.maxStreams += 1
            SoundPlayer.trackFailures = 0L
            SoundPlayer.playCount = 0L
            SoundPlayer.release()
            for (c in Instruments.instruments) {
                c.samplesLoaded = false
            }
            if (callback != null)
                callback.run()
        } else
            AppUtils.log("Soundpool: Not increasing: rate was " + SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount + " at ${SoundPlayer.maxStreams} streams and playcount ${SoundPlayer.playCount}")
    }
}
