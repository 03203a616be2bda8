/*
 * Opens the Shop activity, marking tip 5 shown; tutorial step 9 advances to 10 and goes on, and
 * any other active tutorial step blocks it.
 */
package org.obvibex.keyboard

import android.content.Intent

internal object OpenShopRunnable : Runnable {
    override fun run() {
        if (!Room2.shownTips!![5]) {
            Room2.shownTips!![5] = true
        }
        if (Room2.tutorialStep == 9) {
            Room2.tutorialStep = 10
        } else if (Room2.isTutorialActive()) return

        val i = Intent(Keyboard.activity, Shop::class.java)
        Keyboard.activity.startActivity(i)
    }
}
