/*
 * Builds the privacy-notice popup: a Popup whose Decline and Accept buttons run
 * DeclinePolicyExitTask and AcceptPolicyTask. Its message area gets a grey, padded scroll view
 * holding the collection notice, and an image is added last.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import app.util.Popup
import org.obvibex.keyboardpro.R

internal object PrivacyPolicyDialogTask : Runnable {
    override fun run() {
        // The title is empty; declining closes the activities, while accepting resets the streak
        // and song state.
        val msg = Popup(
            Keyboard.activity,
            Room2.pendingTasks,
            "",
            Keyboard.getStringResource(R.string.IDecline), DeclinePolicyExitTask,
            Keyboard.getStringResource(R.string.Accept), AcceptPolicyTask
        )
        val sv = ScrollView(Keyboard.activity)
        sv.addView(
            Keyboard.buildNoticeView(
                Keyboard.activity, Keyboard.collectionNotice
            )
        )
        sv.setBackgroundColor(Color.rgb(205, 205, 205))
        sv.setPadding(
            Keyboard.dpToPx(4.0f),
            Keyboard.dpToPx(4.0f),
            Keyboard.dpToPx(4.0f),
            Keyboard.dpToPx(4.0f)
        )
        // The height is fixed at screenHeight / 2.5, so a 2000 px screen gives 800 px; a longer
        // notice scrolls inside it.
        msg.messageLayout.addView(
            sv,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (Keyboard.screenHeight / 2.5).toInt()
            )
        )
        msg.addImage(Keyboard.activity, R.drawable.privacypolicy, 90, 90)
    }
}
