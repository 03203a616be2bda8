/*
 * Restarts a given AnimatorSet each time the animation it listens to ends, so two animations can
 * chain or loop back and forth.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.view.View

internal class AnimationChainListener(
    private val view: View?,
    private val set: AnimatorSet
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (view != null) {
            // A null view, a view that is no longer visible, or a locked room ends the chain for
            // good.
            if (!Room2.isRoomLocked && view.visibility == View.VISIBLE) {

                set.start()
            }
        }
    }
}
