package org.zentadex.talk24.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build

/** Tapping the notification brings the app's launcher activity back to the front. */
internal fun Service.openAppIntent(requestCode: Int): PendingIntent? {
    val intent = packageManager.getLaunchIntentForPackage(packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ?: return null
    return PendingIntent.getActivity(
        this,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/** A quiet channel for an ongoing service notification. */
internal fun Service.createServiceChannel(channelId: String, name: String) {
    // Channels exist only on API 26+; re-creating an existing one keeps the user's settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW).apply {
        setShowBadge(false)
    }
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}
