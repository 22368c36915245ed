package org.zentadex.talk24.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.zentadex.talk24.R

/**
 * Keeps the process in the foreground with an ongoing notification while a private voice call is
 * live, so the microphone and the LiveKit audio keep running when the app is in the background.
 */
class VoiceCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val contactName = intent?.getStringExtra(EXTRA_CONTACT_NAME).orEmpty()
        createServiceChannel(CHANNEL_ID, getString(R.string.voice_call_service_channel))
        // A repeated start only refreshes the notification, e.g. with another contact name.
        runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(contactName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
            )
        }.onFailure {
            // Without RECORD_AUDIO, or when the app may not start a foreground service now, the
            // call goes on without the service.
            Log.w(TAG, "Could not start voice call foreground service", it)
            stopSelf()
        }
        // A killed process has no call to resume, so the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(contactName: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(getString(R.string.voice_call_service_title))
            .setContentText(
                if (contactName.isBlank()) {
                    getString(R.string.voice_call_service_body)
                } else {
                    getString(R.string.voice_call_service_body_with_contact, contactName)
                }
            )
            .setContentIntent(openAppIntent(NOTIFICATION_ID))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        private const val TAG = "VoiceCallService"
        const val CHANNEL_ID = "talk24_voice_call_service"
        const val NOTIFICATION_ID = 27
        private const val EXTRA_CONTACT_NAME = "contact_name"

        fun startService(context: Context, contactName: String) {
            val intent = Intent(context, VoiceCallService::class.java)
                .putExtra(EXTRA_CONTACT_NAME, contactName)
            // Starting a foreground service from the background throws on newer Android releases.
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { Log.w(TAG, "Could not start voice call service", it) }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, VoiceCallService::class.java))
        }
    }
}
