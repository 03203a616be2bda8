/*
 * When an animation ends, restarts the stored AnimatorSet only if tutorialStep is 6 and the room
 * is unlocked, so moving on ends it.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class Phase6RestartListener internal constructor(private val s: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (Room2.tutorialStep == 6 && !Room2.isRoomLocked) {
            s.start()
        }
    }
}
