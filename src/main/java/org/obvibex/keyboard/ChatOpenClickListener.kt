/*
 * On click, shows the profile for the given name and chat id, passing two new chart panels that
 * share Room2's pending task list.
 */
package org.obvibex.keyboard

import android.view.View

internal class ChatOpenClickListener(private val name: String, private val chatId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val d1 = ChartsPanel(Keyboard.activity, null, null, Room2.pendingTasks, null, null)
        val d2 = ChartsPanel(Keyboard.activity, null, null, Room2.pendingTasks, null, null)

        Chat.helper.showProfile(Keyboard.activity!!, Room2.pendingTasks, name, -1, "", "", chatId.toLong(), -1, -1, null, d1, d2, 0, 0)
    }
}
