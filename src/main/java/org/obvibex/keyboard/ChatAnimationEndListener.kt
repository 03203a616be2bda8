/*
 * When an animation ends, starts the pulse set at index in Room2.pulseSets, unless the room is
 * locked.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class ChatAnimationEndListener(private val index: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (!Room2.isRoomLocked) {
            val set = Room2.pulseSets!![index]
            // A null entry at that index is skipped.
            if (set != null) set.start()
        }
    }
}
