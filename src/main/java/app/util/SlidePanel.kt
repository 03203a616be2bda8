/*
 * Slides a panel holding the caller's view in from the top or bottom of the activity's first
 * content child, centred horizontally. It slides the panel back out when tapped, when dismiss is
 * called, or after an optional delay. The constructor attaches a full-size overlay, adds the panel
 * and starts a 600 ms entry slide. dismiss runs the matching exit slide, and only when it ends
 * does it detach the overlay and call onDismiss. The dismissing, dismissed and removed flags track
 * this lifecycle and can also be set from outside.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.util.Timer
import java.util.TimerTask

/**
 * Only POSITION_BOTTOM gives a bottom panel; any other value, POSITION_TOP included, means top.
 * margin is padding in dp on all four sides. autoDismiss is a delay in milliseconds; zero or less
 * turns it off.
 */
class SlidePanel(
    activity: Activity,
    content: View,
    margin: Int,
    autoDismiss: Long,
    position: Int
) {
    private var root: RelativeLayout? = null
    /**
     * Blocks a second exit slide once one has started; only setDismissing clears it.
     */
    private var dismissing = false
    /**
     * dismiss checks this flag but only setDismissed sets it.
     */
    private var dismissed = false
    private var removed = false
    private lateinit var panel: LinearLayout
    private var onDismiss: Runnable? = null
    private var position = 0

    fun getRootLayout(): RelativeLayout? {
        return root
    }

    fun getPanel(): LinearLayout {
        return panel
    }

    /**
     * The exit slide moves by exactly the panel's own height, down for bottom and up otherwise, so
     * it ends just past the edge. fillAfter holds it there until the overlay is removed.
     */
    fun dismiss(activity: Activity) {
        if (dismissing) {
            return
        }
        if (dismissed) {
            return
        }
        dismissing = true
        val animate: Animation
        if (position == POSITION_BOTTOM) {
            animate = TranslateAnimation(
                0f, 0f,  // Start X, End X
                0f, panel!!.height.toFloat() // Start Y, End Y
            )
        } else {
            animate = TranslateAnimation(
                0f, 0f,  // Start X, End X
                0f, -panel!!.height.toFloat() // Start Y, End Y
            )
        }
        animate.fillAfter = true
        animate.isFillEnabled = true
        animate.duration = 600
        animate.setAnimationListener(object : Animation.AnimationListener {
            // onDismiss runs only after the overlay is detached.
            override fun onAnimationEnd(animation: Animation) {
                if (root != null) {
                    AppUtils.log("Popin: Removing all views!")
                    root!!.removeAllViews()
                    val content =
                        activity.findViewById<ViewGroup>(android.R.id.content)!!
                    val childAt =
                        content.getChildAt(0) as ViewGroup
                    childAt.removeView(root)
                    removed = true
                    if (onDismiss != null) {
                        onDismiss!!.run()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        panel!!.startAnimation(animate)
    }

    fun setOnDismiss(onDismiss: Runnable?) {
        this.onDismiss = onDismiss
    }

    fun setDismissing(dismissing: Boolean) {
        this.dismissing = dismissing
    }

    /**
     * While this is true, every dismiss call returns at once, including the timer's.
     */
    fun setDismissed(dismissed: Boolean) {
        this.dismissed = dismissed
    }

    fun isDismissed(): Boolean {
        return dismissed
    }

    fun setRemoved(removed: Boolean) {
        this.removed = removed
    }

    fun isRemoved(): Boolean {
        return removed
    }

    fun getOnDismiss(): Runnable?
    {
        return onDismiss;
    }

    init {
        this.position = position
        // root has no click listener, so only the panel itself dismisses on tap.
        root = RelativeLayout(activity)
        val rootParams = RelativeLayout.LayoutParams(-1, -1)
        root!!.layoutParams=rootParams
        val frame =
            activity.findViewById<ViewGroup>(android.R.id.content)!!
        val container = frame.getChildAt(0) as ViewGroup
        container!!.addView(root)
        panel = LinearLayout(activity)
        panel.orientation=LinearLayout.HORIZONTAL
        panel.gravity=Gravity.CENTER
        panel.isClickable=true
        panel.setBackgroundColor(Color.argb(200, 200, 200, 200))
        panel.setOnClickListener { dismiss(activity) }
        val panelParams = RelativeLayout.LayoutParams(-2, -2)
        panelParams.addRule(if (position == POSITION_BOTTOM) RelativeLayout.ALIGN_PARENT_BOTTOM else RelativeLayout.ALIGN_PARENT_TOP)
        panelParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        panel!!.layoutParams = panelParams
        root!!.addView(panel)
        panel!!.setPadding(
            toPx(activity, margin.toFloat()),
            toPx(activity, margin.toFloat()),
            toPx(activity, margin.toFloat()),
            toPx(activity, margin.toFloat())
        )
        panel!!.addView(content)
        // Entry starts half the display height away and slides to rest. For example, a display
        // height of 1920 starts 960 px off.
        val animate: Animation =
            if (position == SlidePanel.Companion.POSITION_BOTTOM) {
                TranslateAnimation(
                    0f, 0f,  // Start X, End X
                    (activity.windowManager.defaultDisplay.height / 2).toFloat(),
                    0f // Start Y, End Y
                )
            } else {
                TranslateAnimation(
                    0f, 0f,  // Start X, End X
                    (-activity.windowManager.defaultDisplay.height / 2).toFloat(),
                    0f // Start Y, End Y
                )
            }
        animate.duration = 600
        panel!!.startAnimation(animate)
        // Timer(true) runs on a daemon thread. The task cancels its timer and moves to the UI
        // thread, because dismiss touches views.
        if (autoDismiss > 0) {
            val timer = Timer(true)
            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    activity.runOnUiThread { dismiss(activity) }
                }
            }
            timer.schedule(task, autoDismiss)
        }
    }

    companion object {
        const val POSITION_TOP = 1
        const val POSITION_BOTTOM = 2

        /**
         * Same rounding as PopupMenu.toPx: a margin of 10 at density 1.5 gives 15.5, which becomes
         * 15.
         */
        fun toPx(context: Context, dp: Float): Int {
            // Get the screen's density scale
            val scale = context.resources.displayMetrics.density
            // Convert the dps to pixels, based on density scale
            return (dp * scale + 0.5f).toInt()
        }
    }
}
