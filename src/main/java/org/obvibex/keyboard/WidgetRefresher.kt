/*
 * When run, it toggles recording only if flag is set, then always saves settings.
 */
package org.obvibex.keyboard

class WidgetRefresher(private val flag: Boolean, private val widget: KeyboardWidget) : Runnable {
    override fun run() {
        if (flag) {
            widget.toggleRecording()
        }

        Keyboard.saveSettings("")
    }
}
