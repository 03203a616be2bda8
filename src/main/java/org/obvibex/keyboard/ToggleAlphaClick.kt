package org.obvibex.keyboard

import android.view.View
import android.widget.ImageView

class ToggleAlphaClick(
    private val index: Int,
    private val imageView: ImageView
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Mutes or unmutes this slot of the current drum style; a muted slot shows alpha 128, an
        // audible one 255.
        BackingTrack.drumStyles[Keyboard.backingStyleDrum].muted[index] =
            !BackingTrack.drumStyles[Keyboard.backingStyleDrum].muted[index]
        imageView.imageAlpha = if (BackingTrack.drumStyles[Keyboard.backingStyleDrum].muted[index]) 128 else 255
    }
}
