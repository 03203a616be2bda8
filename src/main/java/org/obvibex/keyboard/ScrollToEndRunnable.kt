/*
 * Scrolls studio.zoomView to x -300 and to the negated target, which is read when run so later
 * changes to the IntRef count.
 */
package org.obvibex.keyboard

import kotlin.jvm.internal.Ref

class ScrollToEndRunnable(private val studio: Studio, private val target: Ref.IntRef) : Runnable {
    override fun run() {
        studio.zoomView.scrollTo(-300.0f.toFloat(), -target.element.toFloat(), false)
    }
}
