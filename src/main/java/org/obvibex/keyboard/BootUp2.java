/*
 * Starts UpdateService when the device user becomes present, and logs the action of every
 * broadcast received.
 */
package org.obvibex.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.AppUtils;

/**
 * Receives "USER_PRESENT" broadcasts.
 */
public class BootUp2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Notification: AFTER USER PRESENT: Got broadcast with action "+intent.getAction().toString());
        if(intent.getAction().equals("android.intent.action.USER_PRESENT")) {
            // On API 26 and later, an alarm is scheduled with argument 1000. The unconditional
            // call below means versions under 26 call startIfNeeded twice.
            if (Build.VERSION.SDK_INT >= 26) {
                UpdateService.scheduleAlarm(1000);
            } else {
                UpdateService.startIfNeeded(context);
            }
            UpdateService.startIfNeeded(context);
        }
    }
}
