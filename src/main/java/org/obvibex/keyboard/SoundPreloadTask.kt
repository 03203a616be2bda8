package org.obvibex.keyboard

import android.content.Context
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R

/**
 * Loads three raw sounds in order and stores each SoundPlayer.load result in AppState.
 */
internal class SoundPreloadTask(private val context: Context) : Runnable {
    override fun run() {
        AppState.instance.setPointsTotal(SoundPlayer.load(context, R.raw.lvlup))
        AppState.instance.setRoomOffset(SoundPlayer.load(context, R.raw.yeah))
        AppState.instance.pendingLevel = SoundPlayer.load(context, R.raw.coins)
    }
}
