/*
 * Click listener that calls Room2.triggerBounceChest on any tap, whatever the view.
 */
package org.obvibex.keyboard

import android.view.View

internal object RetryClickListenerAlt : View.OnClickListener {
    override fun onClick(view: View) {
        Room2.triggerBounceChest()
    }
}
