/*
 * Runs a loop that sends a ping Message to Chat.messenger every Chat.pingInterval while the app is
 * visible, then tears down the ping state once the loop ends. The loop ends when one of its
 * conditions fails or when its sleep is interrupted.
 */
package org.obvibex.keyboard

import android.content.Context
import android.os.Message
import android.os.RemoteException
import app.util.AppUtils

internal class NotificationPingRunnable(private val context: Context) : Runnable {
    override fun run() {
        // Keep pinging the update service while the app is visible and a background feature is enabled
        while ((Keyboard.isUsageData)
                && !Thread.interrupted() && Keyboard.appVisible) {
            AppUtils.log("UpdateService.  Shutting up!")
            if (Chat.isConnected) {
                // Message.obtain takes a Message from the pool with what set to 1234 and both args
                // set to 0; no target handler is given.
                val msg = Message.obtain(null, 1234, 0, 0)

                AppUtils.log("Notification: Pinging: Connected!")


                try {

                    val messenger = Chat.messenger
                    messenger!!.send(msg)
                } catch (e: RemoteException) {
                    AppUtils.log("Notification: Exception communicating to exernal server trying to ping!")
                    e.printStackTrace()
                }

            } else {
                AppUtils.log("Notification: Pinging: Not connected.")
            }
            AppUtils.log("Notification: Wait for next Shut up for " + Chat.pingInterval)
            try {
                Thread.sleep(Chat.pingInterval)
            } catch (e: InterruptedException) {
                break
            }
        }
        AppUtils.log("Notification: Exiting internal Notification thread. App visible:"
                + Keyboard.appVisible)
        // The UpdateService alarm is scheduled only when the loop ended with appVisible false.
        if (!Keyboard.appVisible) UpdateService.scheduleAlarm(5000)
        // Chat.workerThread is cleared before the unbind, and the unbind is skipped when
        // Chat.isConnected is already false.
        Chat.workerThread = null
        try {
            if (Chat.isConnected) {
                context.applicationContext.unbindService(Chat.session)
                Chat.isConnected = false
            }
        }catch (e:Exception) {
            AppUtils.log("Notification: Exception unbinding: "+e.message
        )
        }
    }
}
