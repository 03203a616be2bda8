/*
 * Forwards any click to Chat.refreshChat with the context, layout, resend message view and resend
 * text captured at construction, ignoring the clicked view.
 */
package org.obvibex.keyboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class RefreshChatClickListener(private val context: Context, private val layout: LinearLayout, private val resendMessage: TextView, private val resendText: String) : View.OnClickListener {

    override fun onClick(v: View) {
        Chat.refreshChat(context, layout,
                resendMessage, resendText)
    }
}
