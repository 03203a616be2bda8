package org.obvibex.keyboard

import app.util.AppUtils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View

class RadioScaleAnimateTask(private val handler: Handler) : Runnable {
    override fun run() {
        AppUtils.log("Radio: Trying animate with " + Room2.instance.chartPanel!!.isFetching)
        // While fetching, the radio view pulses: 50 ms up to 1.02x, 50 ms back, then a 250 ms
        // hold, so one cycle is 350 ms.
        if (Room2.instance.chartPanel!!.isFetching) {
            val scaleUpX: Animator = ObjectAnimator.ofFloat(Room2.getRadioView(Room2.instance), View.SCALE_X, 1.0f, 1.02f).setDuration(50)
            val scaleDownX: Animator = ObjectAnimator.ofFloat(Room2.getRadioView(Room2.instance), View.SCALE_X, 1.02f, 1.0f).setDuration(50)
            val staySame: Animator = ObjectAnimator.ofFloat(Room2.getRadioView(Room2.instance), View.SCALE_X, 1.0f, 1.0f).setDuration(250)

            val set = AnimatorSet()
            set.playSequentially(scaleUpX, scaleDownX, staySame)
            set.start()
            set.addListener(ScaleAnimatorEndListener(set))
        } else {
            // If not fetching yet, this retries every 500 ms and stops rescheduling once the
            // counter passes 10. From 0, that is ten retries over about five seconds.
            Room2.setStepCounter(Room2.instance, Room2.getStepCounter(Room2.instance) + 1)
            if (Room2.getStepCounter(Room2.instance) <= 10) {
                handler.postDelayed(this, 500)
            }
        }
    }
}
