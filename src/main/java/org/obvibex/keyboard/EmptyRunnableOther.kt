/*
 * A second Runnable that does nothing, usable where a no-op callback is needed.
 */
package org.obvibex.keyboard

object EmptyRunnableOther : Runnable {
    override fun run() {

    }
}
