package org.obvibex.keyboard

internal object RefreshLikesRunnableAlt : Runnable {
    override fun run() {
        Room2.instance!!.loadSounds(Keyboard.activity)
    }
}
