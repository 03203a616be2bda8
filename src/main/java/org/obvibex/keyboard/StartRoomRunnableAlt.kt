package org.obvibex.keyboard

internal object StartRoomRunnableAlt : Runnable {
    override fun run() {
        // Same action as StartRoomRunnable, and it also needs Room2.instance set.
        Room2.instance!!.showMagicPoster()

    }
}
