/*
 * Shrinks the SoundPlayer stream count by one to five when too many plays fail, never going below
 * 8. It then starts fresh failure counts, releases the player, clears every instrument's
 * samplesLoaded flag and runs the optional callback.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import app.util.SoundPlayer
import kotlin.math.max
import kotlin.math.min

internal class SoundPoolReduceRunnable(private val callback: Runnable?) : Runnable {
    override fun run() {
        if (SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount > 0.01 && SoundPlayer.playCount > 150 && SoundPlayer.maxStreams > 8) {
            // The cut is the failure rate times 15, truncated, capped at 5 and raised to at least
            // 1. For example, 30 failures in 200 plays gives 0.15, then 2.25, then 2, so 12
            // streams become 10; 3 failures in 160 plays gives 0 and is raised to 1.
            var streams = min(5, (SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount * 15).toInt())
            if (streams == 0) {
                streams = 1
            }
            // We only support 8+ streams
            SoundPlayer.maxStreams = max(8, SoundPlayer.maxStreams - streams)
            AppUtils.log("Soundpool: reducing streams by $streams to ${SoundPlayer.maxStreams}:rate was " + SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount + " at ${SoundPlayer.maxStreams} streams.")
            SoundPlayer.trackFailures = 0L
            SoundPlayer.playCount = 0L
            SoundPlayer.release()
            for (c in Instruments.instruments) {
                c.samplesLoaded = false
            }
            if (callback != null) {
                callback.run()
            }
        } else
            AppUtils.log("Soundpool: Not reducing: rate was " + SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount + " at ${SoundPlayer.maxStreams} streams.")
    }
}
