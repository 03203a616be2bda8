package org.obvibex.keyboard

import android.view.View
import java.util.Timer

/**
 * Keeps the newest line in view while the soft keyboard opens over the chat: when the message box
 * gets the focus, the chat layout is refreshed after 100, 400 and 1000 ms.
 */
class ChatRefreshTask(val chat: Chat) : View.OnFocusChangeListener {
    private val timer = Timer(true)

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (!hasFocus) return
        timer.schedule(ChatRefreshTaskA(this), 100)
        timer.schedule(ChatRefreshTaskB(this), 400)
        timer.schedule(ChatRefreshTaskC(this), 1000)
    }
}
