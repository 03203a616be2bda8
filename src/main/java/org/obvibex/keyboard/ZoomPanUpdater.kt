package org.obvibex.keyboard

import app.util.AppUtils
import app.util.ResourcesKt.dpToPxInt

class ZoomPanUpdater(private val studio: Studio) : Runnable {
    override fun run() {
        // The drag button is re-added only when the zoom it was sized for (dragOffset) differs
        // from realZoom; the pan below is applied on every run.
        if (studio.dragOffset != studio.zoomView.realZoom) {
            studio.dragOffset = studio.zoomView.realZoom

            //Keep old button position
            val dragX = studio.dragButton.x
            val dragY = studio.dragButton.y
            studio.entityLayout.removeView(studio.dragButton)
            var newSize = 40f
            // Side is 40dp divided by realZoom, cut to whole dp before conversion to pixels;
            // realZoom 2.5 gives a 16dp square.
            studio.entityLayout.addView(
                studio.dragButton,
                dpToPxInt((newSize / studio.zoomView.realZoom).toInt()),
                dpToPxInt((newSize / studio.zoomView.realZoom).toInt())
            )

            studio.dragButton.x = dragX
            studio.dragButton.y = dragY
        }

        // Both layers shift opposite to panX so they stay aligned; panY is only logged.
        studio.keyLayout.x = -studio.zoomView.panX
        studio.keyBackgroundLayout.x = -studio.zoomView.panX
        AppUtils.log("Pan is ${studio.zoomView.panX},${studio.zoomView.panY} Zoom: ${studio.zoomView.realZoom}")
    }
}
