/*
 * Clickable text span whose click handler leaves everything unchanged.
 */
package org.obvibex.keyboard

import android.text.style.ClickableSpan
import android.view.View

class NoOpClickableSpan : ClickableSpan() {
    override fun onClick(view: View) {}
}
