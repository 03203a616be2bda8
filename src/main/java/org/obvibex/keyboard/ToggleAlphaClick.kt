package org.obvibex.keyboard

import android.view.View
import android.widget.ImageView

class ToggleAlphaClick(
    private val index: Int,
    private val imageView: ImageView
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Flips the flag for this index in the current pitchShift style; a set flag shows alpha
        // 128, a clear one 255.
        BackingTrack.drumStyles[Keyboard.backingStyleDrum].enabledFlags[index] =
            !BackingTrack.drumStyles[Keyboard.backingStyleDrum].enabledFlags[index]
        imageView.imageAlpha = if (BackingTrack.drumStyles[Keyboard.backingStyleDrum].enabledFlags[index]) 128 else 255
    }
}
