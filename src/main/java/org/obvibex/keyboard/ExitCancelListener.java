/*
 * Negative-button handler of Room's exit dialog; it only reports a "Not Exiting" event, and the
 * dialog dismisses itself.
 */
package org.obvibex.keyboard;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
    public static final ExitCancelListener INSTANCE = new ExitCancelListener();

    ExitCancelListener() {
    }

    public final void onClick(DialogInterface di, int i) {
        Keyboard.Companion.sendEvent("Exit", "Not Exiting");
    }
}
