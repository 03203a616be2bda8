/*
 * On click, removes targetView from the room RelativeLayout only when removeFlag is set. It then
 * always runs next, whether or not anything was removed.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.view.View
import android.widget.RelativeLayout
import org.obvibex.keyboardpro.R

internal class RoomViewRemoveListener(private val removeFlag: Boolean, private val targetView: View, private val next: Runnable) : View.OnClickListener {
    override fun onClick(view: View) {
        if (removeFlag) {
            val room: RelativeLayout = Keyboard.activity.findViewById<View>(R.id.room) as RelativeLayout
            room.removeView(targetView)
            AppUtils.log("Room: View removed!")
        }
        next.run()
    }
}
