package org.obvibex.keyboard

internal object StartRoomRunnable : Runnable {
    override fun run() {
        Room2.showMagicPoster()

    }
}
