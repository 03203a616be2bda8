package org.obvibex.keyboard

internal object StartRoomRunnable : Runnable {
    override fun run() {
        // Throws NullPointerException when run before Room2.instance is set.
        Room2.instance!!.showMagicPoster()

    }
}
