/*
 * After the view's first layout with a nonzero size, unregisters itself and, if any views are
 * selected, places studio.dragButton 5 dp beyond the largest selected X and Y. In right-to-left
 * mode the X is mirrored across the entity layout's width. The button's left-based X and its Y are
 * then saved as view tags.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import app.util.AppUtils
import app.util.CountryLookup
import app.util.ResourcesKt.dpToPxInt
import org.obvibex.keyboardpro.R

class LayoutPositionListener(private val view: View, private val studio: Studio) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

            // The cast throws ClassCastException if the observed view is not a RelativeLayout.
            val layout: RelativeLayout = view as RelativeLayout

            if (studio.selectedViews.size > 0) {
                if (!CountryLookup.rightToLeft) {
                    studio.dragButton.x = studio.getMaxSelectedX() + dpToPxInt(5)
                } else {
                    // The X is mirrored: with a width of 1000, a largest X of 300 and 5 dp equal
                    // to 10 px, x becomes 690.
                    studio.dragButton.x = studio.entityLayout.width - studio.getMaxSelectedX() - dpToPxInt(5)
                }

                studio.dragButton.y = studio.getMaxSelectedY() + dpToPxInt(5)

                // The log always shows the unmirrored position, even in right-to-left mode.
                AppUtils.log("Moving Dragbutton to ${studio.getMaxSelectedX() + dpToPxInt(5)} and ${studio.getMaxSelectedY() + dpToPxInt(5)}")

                var f: Float = studio.dragButton.x
                // Mirroring again undoes the earlier flip, so the tag holds the left-based X in
                // both modes: 1000 - 690 = 310.
                if (CountryLookup.rightToLeft) {
                    f = studio.entityLayout.width - studio.dragButton.x
                }

                studio.dragButton.setTag(R.string.ViewX, f)
                studio.dragButton.setTag(R.string.ViewY, studio.dragButton.y)
            }
        }
    }
}
