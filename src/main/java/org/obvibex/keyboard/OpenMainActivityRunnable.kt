/*
 * Opens the Main activity from the room. Tip 4 is marked shown and tutorial step 2 advances to 3,
 * while any other active tutorial step blocks the tap. With soft keys the room image is released
 * and the room layout hidden first, and volumeLevel is set to 0 before the start.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Intent
import android.view.View
import org.obvibex.keyboardpro.R

internal class OpenMainActivityRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        if (!Room2.shownTips!![4]) {
            Room2.shownTips!![4] = true
        }
        // Step 2 advances and goes on; during any other active tutorial step the tap does nothing.
        if (Room2.tutorialStep == 2) {

            Room2.tutorialStep = 3
        } else if (Room2.isTutorialActive()) return

        if (Keyboard.softKeys) {
            val image =
                Room2.roomImage!!
            image.setImageDrawable(null)
            Keyboard.activity.findViewById<View>(R.id.RoomLayout)!!.visibility =
                View.GONE

        }

        Keyboard.volumeLevel = 0
        val i = Intent(activity, Main::class.java)
        Keyboard.activity.startActivity(i)

    }


}
