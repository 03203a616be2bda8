/*
 * Polls the server in the background for unread private chats and new chart news, and posts a
 * notification for each. Each start first checks lastPing, which the bound Messenger refreshes
 * when the visible app sends message 1234. If the app pinged recently, the service sets an alarm
 * for the end of that quiet window and stops. Otherwise it loads the saved settings and runs poll
 * on a worker thread. After that it sets the next alarm for POLL_INTERVAL later and stops. Tapping
 * a notification opens LoadingFromNotification, with TYPE 1 for a chat and TYPE 2 for news.
 */
package org.obvibex.keyboard

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import app.util.AppUtils
import org.obvibex.keyboardpro.R

/**
 * Looks for new private messages and chart news while the app is in the background and posts a
 * notification for each. The visible app pings it (message 1234) to keep it quiet.
 */
class UpdateService : Service() {
    /**
     * Runs on the main looper and ignores every message except 1234, which only stamps the ping
     * time.
     */
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1234) lastPing = SystemClock.elapsedRealtime()
        }
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A screen in front counts as a ping: its first ping comes only an interval after it binds.
        if (Keyboard.appVisible) lastPing = SystemClock.elapsedRealtime()
        // The quiet window is twice Chat.pingInterval. For example, with a 60000 ms window and a
        // ping 20000 ms ago, the alarm below is set 40000 ms ahead.
        if (SystemClock.elapsedRealtime() - lastPing < 2 * Chat.pingInterval) {
            AppUtils.log("UpdateService: app is visible, staying quiet.")
            // Looks again once the quiet time after the last ping has passed.
            scheduleAlarm(lastPing + 2 * Chat.pingInterval - SystemClock.elapsedRealtime())
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A new process has the account only in the saved settings.
        Keyboard.loadSettings("", false)
        // onStartCommand runs on the main thread, so the network calls go to a worker thread. The
        // catch lets the alarm below still be set when poll throws.
        Thread {
            try {
                poll(this)
            } catch (e: Exception) {
                AppUtils.logException(e)
            }
            // The next poll is set 15 minutes ahead whether this one succeeded, failed or returned
            // early.
            scheduleAlarm(POLL_INTERVAL)
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "messages"
        private const val POLL_INTERVAL = 15 * 60 * 1000L
        /** When the visible app last pinged (elapsed realtime). */
        @Volatile
        var lastPing = -POLL_INTERVAL
        /**
         * True only while poll runs, so startIfNeeded does not start the service during a poll.
         */
        private var running = false

        /** Starts the service after the given delay in ms. */
        @JvmStatic
        fun scheduleAlarm(delay: Long) {
            val context = Keyboard.appContext
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The same request code and intent give the same PendingIntent, so each call replaces
            // the service's earlier alarm.
            val intent = PendingIntent.getService(context, 0, Intent(context, UpdateService::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, intent)
        }

        @JvmStatic
        fun startIfNeeded(context: Context) {
            if (!running) context.startService(Intent(context, UpdateService::class.java))
        }

        /** Asks the server for unread private conversations and chart news, and notifies of them. */
        private fun poll(context: Context) {
            running = true
            try {
                // Without an account id or usage-data consent, poll does nothing; the finally
                // block still clears running.
                if (Keyboard.lastAdTime <= 0 || !Keyboard.isUsageData) return
                val friends = HttpRequest("https://service.example/keyboard/friendlist153326123.php", "UTF-8")
                friends.addHeaderField("User-Agent", "Music Keyboard")
                friends.addFormField("user", Keyboard.deviceSerial)
                friends.addFormField("cid", "" + Keyboard.lastAdTime)
                friends.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
                friends.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                friends.addFormField("ver", "278")
                val lines = friends.finish()
                var i = 0
                // The friend reply comes in records of five lines: chat id, name, two other lines,
                // then the unread count. With 12 lines, i takes the values 0 and 5, and the two
                // leftover lines are skipped.
                while (i + 4 < lines.size) {
                    if ((lines[i + 4].toIntOrNull() ?: 0) > 0) {
                        val open = Intent(context, LoadingFromNotification::class.java)
                        open.putExtra("TYPE", 1)
                        open.putExtra("CHATID", lines[i].toLong())
                        open.putExtra("CHATNAME", lines[i + 1])
                        // The chat id is used as the notification id, so a conversation's new
                        // notification replaces its older one.
                        notify(context, lines[i].toInt(), lines[i + 1], open)
                    }
                    i += 5
                }
                val news = HttpRequest("https://app.example/keyboard/getnews153326123.php", "UTF-8")
                news.addHeaderField("User-Agent", "Music Keyboard")
                news.addFormField("user", Keyboard.deviceSerial)
                news.addFormField("cid", "" + Keyboard.lastAdTime)
                news.addFormField("count", "1")
                news.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                news.addFormField("ver", "278")
                val reply = news.finish()
                if (reply.size >= 6 && reply[4] != Keyboard.lastNewsId) {
                    Keyboard.lastNewsId = reply[4]
                    Keyboard.saveSettings("")
                    val open = Intent(context, LoadingFromNotification::class.java)
                    open.putExtra("TYPE", 2)
                    notify(context, 0, reply[5], open)
                }
            } finally {
                running = false
            }
        }

        private fun notify(context: Context, id: Int, text: String, open: Intent) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // API 26 and later need a channel; creating an existing channel again changes nothing.
            val builder = if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT))
                android.app.Notification.Builder(context, CHANNEL)
            } else {
                @Suppress("DEPRECATION")
                android.app.Notification.Builder(context)
            }
            // The request code is the notification id, so each chat keeps its own extras, which
            // FLAG_UPDATE_CURRENT refreshes on each call.
            val pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            manager.notify(id, builder.setSmallIcon(R.drawable.mail).setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text).setContentIntent(pending).setAutoCancel(true).build())
        }
    }
}
