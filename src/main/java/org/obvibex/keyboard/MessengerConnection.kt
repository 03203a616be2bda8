/*
 * Keeps the bound messaging service in Chat. On connect, the binder is wrapped in a Messenger
 * stored in Chat.messenger and isConnected is set. On disconnect, both are cleared again.
 */
package org.obvibex.keyboard

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import app.util.AppUtils

class MessengerConnection : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        Chat.messenger = Messenger(service)
        Chat.isConnected = true
        AppUtils.log("Notification: Connected!")
    }

    override fun onServiceDisconnected(className: ComponentName) {
        AppUtils.log("Notification: Disconnected!")
        Chat.messenger = null
        Chat.isConnected = false
    }
}
