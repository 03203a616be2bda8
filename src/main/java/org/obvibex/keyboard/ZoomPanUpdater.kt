package org.obvibex.keyboard

import app.util.AppUtils
import app.util.ResourcesKt.dpToPxInt

class ZoomPanUpdater(private val studio: Studio) : Runnable {
    override fun run() {
        // The drag button is re-added only when zoomLevel differs from realZoom; the pan below is
        // applied on every run.
        if (studio.zoomLevel() != studio.viewport.realZoom) {
            studio.setDragOffset(studio.viewport.realZoom)

            //Keep old button position
            val dragX = studio.dragButton.x
            val dragY = studio.dragButton.y
            studio.entityLayout.removeView(studio.dragButton)
            var newSize = 40f
            // Side is 40dp divided by realZoom, cut to whole dp before conversion to pixels;
            // realZoom 2.5 gives a 16dp square.
            studio.entityLayout.addView(
                studio.dragButton,
                (newSize / studio.viewport.realZoom).toInt().dpToPxInt(),
                (newSize / studio.viewport.realZoom).toInt().dpToPxInt()
            )

            studio.dragButton.x = dragX
            studio.dragButton.y = dragY
        }

        // Both layers shift opposite to panX so they stay aligned; panY is only logged.
        studio.keysLayout.x = -studio.viewport.panX
        studio.panView.x = -studio.viewport.panX
        AppUtils.log("Pan is ${studio.viewport.panX},${studio.viewport.panY} Zoom: ${studio.viewport.realZoom}")
    }
}
