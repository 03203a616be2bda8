package org.obvibex.keyboard

import android.content.Context

/**
 * Stand-in for the ad service the app shows its interstitials through (not rebuilt here): it has
 * no ads, so it never shows one and never holds tasks back.
 */
object NoOpHelper {
    /** How many ads were shown. */
    var counter = 0

    /** Whether the ad service is ready. */
    var isEnabled = false

    /** Would show an ad over the given screen. */
    @JvmStatic
    fun attachContext(context: Context) {}

    /** Would open the ad-free offer. */
    fun detachContext(context: Context) {}

    /** Would keep the tasks until an ad was shown. */
    fun queueTasks(context: Context, tasks: ArrayList<Runnable>) {}

    /** Would run the tasks after an ad. */
    fun runTasks(context: Context, tasks: ArrayList<Runnable>) {}
}
