/*
 * Runs a beat-timed count-in for recording on widget.countdownTimer: each run plays the count
 * sound for the current countdown value, decrements it and posts itself again until the value
 * passes 0. Recorder 0 starts recording at 1, or at 0 when the count-in is disabled. At 0,
 * recorder 0's channel offset and start time are set, and in remix mode recorder 1 starts
 * playback. Once countdownCanceled is set, a run does nothing and posts nothing more, so the
 * ticker stops.
 */
package org.obvibex.keyboard

import app.util.AppUtils
import app.util.SoundPlayer

class CountdownTicker(val widget: KeyboardWidget) : Runnable {

    override fun run() {
        // Setting 0 on every run skips all count sounds and takes the start path at once.
        if (Keyboard.countdownDisabled) widget.countdown = 0
        widget.countdown

        AppUtils.log("Countdown: " + widget.countdown)
        if (!widget.countdownCanceled) {

            if (widget.countdown == 4) SoundPlayer.playWithVolume(widget.one, Keyboard.keyAlpha)
            if (widget.countdown == 3) SoundPlayer.playWithVolume(widget.two, Keyboard.keyAlpha)
            if (widget.countdown == 2) SoundPlayer.playWithVolume(widget.three, Keyboard.keyAlpha)
            if (widget.countdown == 1) {
                SoundPlayer.playWithVolume(widget.four, Keyboard.keyAlpha)
                widget.recorder[0]!!.channelOffset = 0
                widget.recorder[0]!!.startRecording(Keyboard.soundThread, Keyboard.bpm, RecordingToggleRunnableA(this))
            }

            if (widget.countdown == 0) {
                if(Keyboard.countdownDisabled){
                    widget.recorder[0]!!.channelOffset = 0
                    widget.recorder[0]!!.startRecording(Keyboard.soundThread, Keyboard.bpm, RecordingToggleRunnableB(this))
                }

                // When remixing, shift recorder 0's channels past the highest channel used by recorder 1
                if (KeyboardWidget.getRecordMode(widget) == 1) {
                    AppUtils.log("Recorder 1 has " + widget.recorder[1]!!.events.size + " events")
                    var offset = 0
                    for (e in widget.recorder[1]!!.events) {
                        if (e.channel > offset) offset = e.channel

                    }

                    // If mod gives the remainder by 1000, a highest channel of 2345 gives 2345 -
                    // 345 + 1000 = 3000, and no events give 1000.
                    widget.recorder[0]!!.channelOffset = offset - AppUtils.mod(offset, 1000) + 1000
                    AppUtils.log("Recorder: Channeloffset is now " + widget.recorder[0]!!.channelOffset + " after highestchannel was " + offset)

                }else {widget.recorder[0]!!.channelOffset = 0 }

                // Recording and remix start at the chosen remix position (playbackPosition, in ms).
                widget.recorder[0]!!.startTime = AppUtils.uptime() - KeyboardWidget.playbackPosition
                widget.recorder[0]!!.timeFrozen = false

                if (KeyboardWidget.getRecordMode(widget) == 1) {
                    // Recorder 1 plays back from the same playbackPosition that the new
                    // recording's clock counts from.
                    widget.recorder[1]!!.startPlayback(null, null, KeyboardWidget.getRemixMode(widget), null, 1f, KeyboardWidget.playbackPosition.toLong())
                    KeyboardWidget.setSelectedIndex(widget, 2)
                    AppUtils.log("Recorder: Remixing ************************************")
                } else { AppUtils.log("Recorder: NOT REMIXING ***************************") }

            }
            // After the run at 0 the value is -1, neither post below fires, and the ticker stops.
            widget.countdown -= 1
            // One beat lasts 60000 / bpm ms. At 120 that is 500 ms. The last step fires 30 ms
            // earlier.
            if (widget.countdown >= 1) widget.countdownTimer.postDelayed(this, (60000 / Keyboard.bpm).toLong())
            if (widget.countdown == 0) widget.countdownTimer.postDelayed(this, (60000 / Keyboard.bpm - 30).toLong())// with short delay
        }
    }
}
