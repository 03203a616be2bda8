/*
 * On touch-down, it mutes the two sounds started last. It then plays sessionKey plus this index on
 * both instruments of the selected group and keeps the new ids for the next press.
 */
package org.obvibex.keyboard

import android.view.MotionEvent
import android.view.View
import app.util.SoundPlayer

class StudioTouchListener2(
    private val studio: Studio,
    private val index: Int
) : View.OnTouchListener {
    override fun onTouch(
        v: View?,
        event: MotionEvent?
    ): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            SoundPlayer.mute(studio.eventIds[0])
            SoundPlayer.mute(studio.eventIds[1])
            studio.eventIds[0] =
                Instruments.Tune(Keyboard.sessionKey + index, 0L, studio.selectedGroup.instruments[0]).play()
            studio.eventIds[1] =
                Instruments.Tune(Keyboard.sessionKey + index, 0L, studio.selectedGroup.instruments[1]).play()
        }

        // The event is then passed to the view; if there is no view, it is reported as consumed.
        return v?.onTouchEvent(event) ?: true
    }
}
