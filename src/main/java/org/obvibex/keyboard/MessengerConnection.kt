package org.obvibex.keyboard

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import app.util.AppUtils

/**
 * Keeps Chat's messenger and connected flag in step with the service binding. On disconnect both
 * are cleared, so the old messenger is not kept.
 */
class MessengerConnection : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        Chat.Companion.setMessenger(Messenger(service))
        Chat.Companion.setConnected(true)
        AppUtils.log("Notification: Connected!")
    }

    override fun onServiceDisconnected(className: ComponentName) {
        AppUtils.log("Notification: Disconnected!")
        Chat.Companion.setMessenger(null)
        Chat.Companion.setConnected(false)
    }
}
