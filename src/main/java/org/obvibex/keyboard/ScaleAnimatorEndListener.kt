/*
 * Restarts the given animator set whenever it ends and the chart panel is still fetching. The
 * pulse keeps looping until fetching stops.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class ScaleAnimatorEndListener(private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        val panel = Room2.chartPanel!!
        if (panel.isFetching) {
            set.start()
        }
    }
}
