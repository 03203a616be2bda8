/*
 * Positive-button handler of Room's exit dialog; it finishes Room and the activities below it in
 * the task, then reports the exit.
 */
package org.obvibex.keyboard;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final Room room;

    ExitConfirmListener(Room room) {
        this.room = room;
    }

    public final void onClick(DialogInterface di, int i) {
        this.room.finishAffinity();
        Keyboard.Companion.sendEvent("Exit", "Exiting");
    }
}
