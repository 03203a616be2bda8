package org.obvibex.keyboard

import android.content.Context
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R

/**
 * Loads three raw sounds in order and stores each SoundPlayer.load result in Room2.
 */
internal class SoundPreloadTask(private val context: Context) : Runnable {
    override fun run() {
        Room2.levelSound = SoundPlayer.load(context, R.raw.lvlup)
        Room2.pointsSound = SoundPlayer.load(context, R.raw.yeah)
        Room2.coinsSound = SoundPlayer.load(context, R.raw.coins)
    }
}
