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
 * Keeps the process in the foreground with an ongoing notification while the user is connected
 * to a room audio stage, so the stage keeps playing (and the microphone keeps sending, for a
 * speaker) when the app is in the background.
 */
class AudioStageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val publishAudio = intent?.getBooleanExtra(EXTRA_PUBLISH_AUDIO, false) ?: false
        createServiceChannel(CHANNEL_ID, getString(R.string.audio_stage_service_channel))
        // A speaker holds the microphone; a listener only plays the stage back.
        val type = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> 0
            publishAudio -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
        }.onFailure {
            // When the app may not start a foreground service now, the stage goes on without it.
            Log.w(TAG, "Could not start audio stage foreground service", it)
            stopSelf()
        }
        // A killed process is no longer connected to the stage, so the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification() =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.audio_stage_service_title))
            .setContentText(getString(R.string.audio_stage_service_body))
            .setContentIntent(openAppIntent(NOTIFICATION_ID))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        private const val TAG = "AudioStageService"
        const val CHANNEL_ID = "talk24_audio_stage_service"
        const val NOTIFICATION_ID = 28
        private const val EXTRA_PUBLISH_AUDIO = "publish_audio"

        fun startService(context: Context, publishAudio: Boolean) {
            val intent = Intent(context, AudioStageService::class.java)
                .putExtra(EXTRA_PUBLISH_AUDIO, publishAudio)
            // Starting a foreground service from the background throws on newer Android releases.
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { Log.w(TAG, "Could not start audio stage service", it) }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, AudioStageService::class.java))
        }
    }
}
