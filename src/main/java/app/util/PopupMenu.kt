/*
 * Shows a dimmed full-screen overlay inside the activity's first content child, with a scrollable
 * vertical list of rows placed just below an anchor view. The constructor attaches the overlay and
 * reads the anchor's screen position, swapping axes when the container is rotated 90 degrees.
 * addItem then appends rows with spacers between them, and after each row is laid out it pulls the
 * list back inside the screen. Tapping a row runs its action and then dismisses; tapping the
 * background only dismisses. If a shared Runnable list is passed, a dismiss task for this menu is
 * added to it and removed again on dismissal.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import kotlin.math.max
import org.obvibex.keyboard.Keyboard
import org.obvibex.keyboardpro.R

/**
 * anchor may be null, and then the list starts at offset 0,0 (or the right-to-left equivalent).
 * items, when given, is changed: a DismissTask for this menu is appended to it.
 */
class PopupMenu(activity: Activity, anchor: View?, items: ArrayList<Runnable>?) {
    private var root: RelativeLayout? = null
    /**
     * True only when the container's rotation is exactly 90 degrees. Screen width and height are
     * then swapped for positioning and clamping.
     */
    private var rotated = false
    private val scrollView: ScrollView
    private lateinit var itemsLayout: LinearLayout
    /**
     * Set by the first dismiss call, so later taps or runs of the shared task do nothing.
     */
    private var dismissed = false
    /**
     * Set once the fade-out ends and the overlay is detached. setRemoved can also write it.
     */
    private var removed = false
    /**
     * Counts addItem calls; every row after the first gets a spacer above it.
     */
    private var itemCount = 0
    /**
     * Takes this menu's task back out of the shared list; null when no list was passed.
     */
    private var onDismiss: Runnable?

    fun addItem(iconResId: Int, iconSize: Int, v: View, onClick: Runnable?): LinearLayout {
        val context = v.context
        itemCount++
        var spacer: LinearLayout? = null
        // The spacer is a grey strip padded 1dp on each side and inset 4dp left and right.
        if (itemCount > 1) {
            spacer = LinearLayout(context)
            spacer.setBackgroundColor(Color.argb(50, 50, 50, 50))
            spacer.setPadding(
                toPx(context, 1f),
                toPx(context, 1f),
                toPx(context, 1f),
                toPx(context, 1f)
            )
            val p1 = LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            p1.setMargins(
                toPx(v.context, 4f),
                toPx(context, 0f),
                toPx(v.context, 4f),
                toPx(context, 0f)
            )
            itemsLayout.addView(spacer, p1)
        }
        val p = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        p.gravity = Gravity.CENTER_VERTICAL
        val subLayout = LinearLayout(context)
        val icon = ImageView(v.context)
        if (iconResId > 0) {
            icon.setImageResource(iconResId)
            val iconLayout = LinearLayout.LayoutParams(
                Keyboard.dpToPx(iconSize.toDouble()),
                Keyboard.dpToPx(iconSize.toDouble())
            )
            iconLayout.gravity = Gravity.CENTER_VERTICAL
            if (CountryLookup.rightToLeft) {
                iconLayout.setMargins(
                    toPx(context, 8f),
                    0,
                    toPx(context, 8f),
                    0
                )
            } else {
                iconLayout.setMargins(
                    toPx(context, 8f),
                    0,
                    toPx(context, 8f),
                    0
                )
            }
            subLayout.addView(icon, iconLayout)
        }
        // Each side of v gets 8dp, except one side that gets 4dp: the left in right-to-left mode,
        // the right otherwise.
        if (CountryLookup.rightToLeft) {
            v.setPadding(
                toPx(context, 4f),
                toPx(context, 8f),
                toPx(context, 8f),
                toPx(context, 8f)
            )
        } else {
            v.setPadding(
                toPx(context, 8f),
                toPx(context, 8f),
                toPx(context, 4f),
                toPx(context, 8f)
            )
        }
        subLayout.addView(v)
        itemsLayout.addView(subLayout, p)
        // Runs after layout, so the row's measured size is known; the screen size is read again
        // and swapped when rotated.
        subLayout.post {
            val w = subLayout.width
            val h = subLayout.height
            val metrics = DisplayMetrics()
            val wm = (context as Activity).windowManager
            wm.defaultDisplay.getMetrics(metrics)
            var width = metrics.widthPixels
            var height = metrics.heightPixels
            if (rotated) {
                width = metrics.heightPixels
                height = metrics.widthPixels
            }
            // Keep the menu inside the screen bounds
            if (CountryLookup.rightToLeft) {
                // In right-to-left mode translationX is negative, so the bound is -width. Example:
                // width 1080, row 300, translationX -900 gives -1200 < -1080, so translationX
                // becomes -780.
                if (scrollView.translationX - w < -width) {
                    scrollView.translationX = (-width + w).toFloat()
                }
            } else {
                // Example: width 1080, row 300, translationX 900 gives 1200 > 1080, so
                // translationX becomes 780.
                if (scrollView.translationX + w > width) {
                    scrollView.translationX = (width - w).toFloat()
                }
            }
            // Uses the whole scroll view's height. max stops a list taller than the screen from
            // moving above the top.
            if (scrollView.translationY + scrollView.height > height) {
                scrollView.translationY = max(0, height - scrollView.height)
                    .toFloat()
            }
            AppUtils.log("Menu: W and H are$w,$h")
        }
        // Rows without an action are not clickable. For a clickable row, the spacer above it runs
        // the same action, so a tap on the gap still counts.
        if (onClick != null) {
            subLayout.isClickable = true
            subLayout.setOnClickListener {
                AppUtils.log("Menu: Menu item clicked!")
                onClick?.run()
                // The action runs while the menu is still attached; dismissal follows.
                dismiss(context as Activity)
            }
            if (spacer != null) {
                spacer!!.isClickable = true
                spacer.setOnClickListener {
                    AppUtils.log("Menu: Spacer clicked!")
                    onClick?.run()
                    dismiss(context as Activity)
                }

            }
        } else {
            AppUtils.log("Menu: Item without clickable!")
        }
        return subLayout
    }

    /**
     * Icon-less form: passing 0 skips the icon branch.
     */
    fun addItem(v: View, onClick: Runnable): LinearLayout {
        return addItem(0, 0, v, onClick)
    }

    fun getRootLayout(): RelativeLayout? {
        return root
    }

    /**
     * Fades the item list over 200 ms and the overlay over 300 ms. Detaching happens when the
     * shorter list fade ends. onDismiss runs at once, before either animation finishes, so the
     * task leaves the shared list right away. The activity must still hold the same container as
     * its first content child.
     */
    fun dismiss(activity: Activity) {
        if (dismissed) {
            return
        }
        dismissed = true
        val a3 =
            AlphaAnimation(1f, 0f)
        a3.fillAfter = true
        a3.isFillEnabled = true
        a3.duration = 200
        a3.setAnimationListener(object : Animation.AnimationListener {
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
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        itemsLayout!!.startAnimation(a3)
        val a2 =
            AlphaAnimation(1f, 0f)
        a2.fillAfter = true
        a2.isFillEnabled = true
        a2.duration = 300
        root!!.startAnimation(a2)
        if (onDismiss != null) {
            onDismiss!!.run()
        }
    }

    /**
     * Drops the row to half opacity and clears isClickable so the row itself stops taking clicks.
     */
    fun disableItem(entry: LinearLayout) {
        entry.isClickable = false
        entry.alpha = 0.5f
    }

    fun setRemoved(removed: Boolean) {
        this.removed = removed
    }

    /**
     * Discards the anchor-based offsets and centres the list in the overlay.
     */
    fun center() {
        scrollView.translationX = 0f
        scrollView.translationY = 0f
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        scrollView.layoutParams = params
    }

    init {
        // The appended task lets whoever holds the list close this menu; ListRemover later takes
        // out that same instance.
        if (items != null) {
            val task =
                DismissTask(
                    this,
                    activity
                )
            items.add(task)
            onDismiss =
                ListRemover(items, task)
        } else {
            onDismiss = null
        }
        val metrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels
        root = RelativeLayout(activity)
        // -1 is MATCH_PARENT, so the overlay covers the container and catches every tap outside
        // the list.
        val rootParams = RelativeLayout.LayoutParams(-1, -1)
        root!!.layoutParams = rootParams
        root!!.isClickable = true
        root!!.setOnClickListener {
            AppUtils.log("Menu: Background clicked.")
            dismiss(activity)
        }
        root!!.setBackgroundColor(Color.argb(150, 50, 50, 50))
        val a3 =
            AlphaAnimation(0f, 1f)
        a3.fillAfter = true
        a3.isFillEnabled = true
        a3.duration = 150
        root!!.startAnimation(a3)
        val content =
            activity.findViewById<ViewGroup>(android.R.id.content)!!
        val container = content.getChildAt(0) as ViewGroup
        container!!.addView(root)
        // Only an exact 90f counts as rotated; any other angle keeps the unswapped axes.
        val rotated = container!!.rotation
        if (rotated == 90f) {
            this.rotated = true
            AppUtils.log("Rotation is $rotated")
        }
        scrollView = ScrollView(activity)
        scrollView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        scrollView.setBackgroundResource(R.drawable.dropdown)
        var x = 0
        var y = 0
        val pos = IntArray(2)
        var width = 0
        var height = 0
        if (anchor != null) {
            anchor.getLocationOnScreen(pos)
            if (!this.rotated) {
                x = pos[0]
                y = pos[1]
            } else {
                x = pos[1]
                y = screenWidth - pos[0]
            }
            height = anchor.height
            width = anchor.width
        }
        AppUtils.log("Menu: Coordinates are $x,$y")
        // Right to left: the longer screen side is negated and the anchor's right edge (x + width)
        // is added. Example: a 1080x1920 screen with the anchor at x 100, width 200 gives -1920 +
        // 300 = -1620.
        if (CountryLookup.rightToLeft) {
            scrollView.translationX =
                (-(if (screenWidth < screenHeight) screenHeight else screenWidth) + width + x).toFloat()
        } else {
            scrollView.translationX = x.toFloat()
        }
        // The list starts directly under the anchor's bottom edge; with no anchor, y + height is
        // 0.
        scrollView.translationY = (y + height).toFloat()
        itemsLayout = LinearLayout(activity)
        itemsLayout.orientation = LinearLayout.VERTICAL
        itemsLayout.gravity = Gravity.CENTER
        scrollView.addView(itemsLayout)
        root!!.addView(scrollView)
    }

    companion object {
        /**
         * Adding 0.5 before truncating rounds to the nearest pixel. For example, 1dp at density
         * 2.625 gives 3.125, which becomes 3.
         */
        fun toPx(context: Context, dp: Float): Int {
            // Get the screen's density scale
            val scale = context.resources.displayMetrics.density
            // Convert the dps to pixels, based on density scale
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * ArrayList.remove matches by equals, which DismissTask does not override, so only the exact
     * task instance is removed.
     */
    private class ListRemover
        (private val items: ArrayList<Runnable>?, private val task: Runnable) : Runnable {
        override fun run() {
            items!!.remove(task)
        }

    }

    /**
     * dismiss ignores repeat calls, so running this after the menu has already closed does
     * nothing.
     */
    private class DismissTask(private val menu: PopupMenu?,
                              private val activity: Activity
    ) : Runnable {
        override fun run() {
            menu!!.dismiss(activity)
        }

    }
}
