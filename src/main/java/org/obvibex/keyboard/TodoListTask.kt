/*
 * Rebuilds the container as a to-do list based on ChartsPanel.pageIndex. The upload hint appears
 * only at index 0 and the likes hint only below 3. So index 0 shows both, 1 and 2 show only the
 * likes line, and 3 or more show just the title.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import org.obvibex.keyboardpro.R

internal class TodoListTask(private val container: LinearLayout?) : Runnable {
    override fun run() {
        container!!.removeAllViews()

        val title: TextView = Keyboard.createScaledTextView(Keyboard.activity!!, Keyboard.getStringResource(R.string.TODO), 4.0)
        title.setTextColor(Color.WHITE)
        container.addView(title)

        if (ChartsPanel.pageIndex == 0) {
            val add: TextView = Keyboard.createScaledTextView(Keyboard.activity!!, "- Upload a song to the charts!", 4.0)
            add.setTextColor(Color.WHITE)
            container.addView(add)
        }
        if (ChartsPanel.pageIndex < 3) {
            val likes: TextView = Keyboard.createScaledTextView(Keyboard.activity!!, "- Collect 3 likes!", 4.0)
            likes.setTextColor(Color.WHITE)
            container.addView(likes)
        }
    }
}
