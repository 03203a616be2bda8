/*
 * Wraps a Chat.refreshChat call in a Runnable so the same context, layout, resend view and text
 * can be run later.
 */
package org.obvibex.keyboard

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

internal class RefreshChatRunnable(private val context: Context, private val layout: LinearLayout, private val resendMessage: TextView, private val resendText: String) : Runnable {

    override fun run() {
        Chat.refreshChat(context, layout,
                resendMessage, resendText)
    }
}
