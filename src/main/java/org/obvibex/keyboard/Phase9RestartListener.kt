package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class Phase9RestartListener internal constructor(private val s: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Loops the set only while tutorialStep is 9 and the room is unlocked; any other state
        // ends the loop.
        if (AppState.instance.tutorialStep == 9 && !AppState.instance.isRoomLocked) {
            s.start()
        }
    }
}
