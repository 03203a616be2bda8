/*
 * Pulses the radio view while the chart panel is fetching: a 50 ms stretch to 102% width, 50 ms
 * back, then a 250 ms hold. ScaleAnimatorEndListener repeats this while fetching lasts. When the
 * panel is not fetching, the task raises Room2.stepCounter and re-posts itself after 500 ms until
 * the counter passes 10. Starting from 0, that gives about five seconds of retries.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View

class RadioScaleAnimateTask(private val handler: Handler) : Runnable {
    override fun run() {
        AppUtils.log("Radio: Trying animate with " + Room2.chartPanel!!.isFetching)
        if (Room2.chartPanel!!.isFetching) {
            val scaleUpX: Animator = ObjectAnimator.ofFloat(Room2.radioView, View.SCALE_X, 1.0f, 1.02f).setDuration(50)
            val scaleDownX: Animator = ObjectAnimator.ofFloat(Room2.radioView, View.SCALE_X, 1.02f, 1.0f).setDuration(50)
            val staySame: Animator = ObjectAnimator.ofFloat(Room2.radioView, View.SCALE_X, 1.0f, 1.0f).setDuration(250)

            val set = AnimatorSet()
            set.playSequentially(scaleUpX, scaleDownX, staySame)
            set.start()
            set.addListener(ScaleAnimatorEndListener(set))
        } else {
            Room2.stepCounter = Room2.stepCounter + 1
            if (Room2.stepCounter <= 10) {
                handler.postDelayed(this, 500)
            }
        }
    }
}
