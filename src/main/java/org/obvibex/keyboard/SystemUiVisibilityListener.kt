package org.obvibex.keyboard

import android.app.Activity
import android.view.View

// Hides the system UI again as soon as the system bars become visible
internal class SystemUiVisibilityListener(private val activity: Activity) : View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Zero means no hide flags are set, so the system bars are showing.
        if (visibility == 0) {
            Keyboard.hideSystemUi(activity)
        }
    }
}
