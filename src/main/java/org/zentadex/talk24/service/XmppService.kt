/*
 * Runs a started, unbound service whose one job is to post an ongoing notification and move itself
 * into the foreground. startService launches it through ContextCompat.startForegroundService,
 * which on Android 8 and later obliges onStartCommand to call startForeground within a few
 * seconds. onStartCommand does so on every start, and it reuses one notification ID, so repeated
 * starts replace the notification instead of adding another.
 */
package org.zentadex.talk24.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.zentadex.talk24.MainActivity
import org.zentadex.talk24.R

/**
 * Keeps the process, and so the XMPP session the application holds, alive while the app is in the
 * background. The session itself lives in XmppManager; this only holds the foreground slot.
 */
class XmppService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8. Creating a channel again with an ID
        // that already exists does not change its importance once it has been set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connection_state_connected))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY lets the system recreate the service after it kills the process, calling
        // this again with a null intent, which this method never reads.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "xmpp_session"
        private const val NOTIFICATION_ID = 2401

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, XmppService::class.java))
        }
    }
}
