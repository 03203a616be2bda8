/*
 * Runs the given removal task on each click, closing its overlay.
 */
package org.obvibex.keyboard

import android.view.View

internal class RoomItemClickListener(private val removeTask: RoomItemRemoveTask) : View.OnClickListener {
    override fun onClick(view: View) {
        removeTask.run()
    }
}
