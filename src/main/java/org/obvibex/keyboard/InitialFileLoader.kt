/*
 * Waits for the first layout pass that gives the view a nonzero size, then unregisters itself so
 * the work happens once. It then loads a recording into the studio, and any failure only clears
 * the caption.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver

/**
 * Loads the stored recording name, or else the first saved recording.
 */
class InitialFileLoader(private val view: View, private val studio: Studio) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A pass with zero width or height is ignored and the listener stays registered for the
        // next pass.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

            try {
                var s: String? = Keyboard.studioSong

                // A null or empty stored name refreshes the list of recordings and falls back to
                // the first saved name, which also becomes the stored song.
                if (s == null || "" == s) {
                    studio.setSongFiles(Keyboard.listRecordings(view.context))

                    // With no saved recordings, the caption is cleared and nothing is loaded.
                    if (studio.getSavedNames().size == 0) {
                        studio.caption = ""
                        return
                    }

                    Keyboard.studioSong = studio.getSavedNames()[0]

                    s = studio.getSavedNames()[0]
                }

                studio.loadRecording(s)
            } catch (e: Exception) {
                studio.caption = ""
            }
        }

    }
}
