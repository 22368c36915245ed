/*
 * Builds and posts the app's Android notifications for chat messages, contact requests, system
 * notices, channel posts, anonymous chat and email. Constructing a helper registers its
 * notification channels on Android 8.0 and later. Each show method then builds a tap intent into
 * MainActivity, wraps it in an immutable PendingIntent, and posts a NotificationCompat
 * notification. The notification id comes from a string hash, so a later post with the same id
 * replaces the earlier one. Every show method except the system one first passes a key through
 * shouldRateLimit, whose timestamp map lives in the companion object and is shared by all
 * instances in the process.
 */
package org.zentadex.talk24.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.zentadex.talk24.MainActivity
import org.zentadex.talk24.R
import org.zentadex.talk24.util.toDisplayName

class NotificationHelper(private val context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Rate limiting for notifications
    companion object {
        /**
         * Window in which a repeat of the same rate-limit key is dropped; the comparison is a
         * strict less-than, so a repeat exactly 1000 ms later is shown.
         */
        private const val MIN_INTERVAL_MS = 1000L // 1 second between notifications per key
        /**
         * Group keys let the system bundle related notifications; messages and email also post a
         * summary notification with the same key, while channel posts get no summary.
         */
        private const val GROUP_MESSAGES = "org.zentadex.talk24.MESSAGES"
        private const val GROUP_CHANNELS = "org.zentadex.talk24.CHANNELS"
        private const val GROUP_EMAIL = "org.zentadex.talk24.EMAIL"
        
        // LRU cache for notification timestamps (max 128 entries)
        private val recentNotifications = java.util.Collections.synchronizedMap(
            object : LinkedHashMap<String, Long>(64, 0.75f, true) {
                // The map is in access order (third constructor argument true), so each lookup or
                // put moves a key to the end. Once a put makes the size 129, the least recently
                // used key is dropped, and that key's next notification passes the rate limit as
                // if new.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
                    return size > 128
                }
            }
        )
        const val CHANNEL_SERVICE = "talk24_service"
        const val CHANNEL_MESSAGES = "talk24_messages"
        const val CHANNEL_SYSTEM = "talk24_system"
        const val CHANNEL_CHANNELS = "talk24_channels"
        const val CHANNEL_ANONYMOUS = "talk24_anonymous"
        const val CHANNEL_EMAIL = "talk24_email"
    }

    /**
     * Channels are registered before any show method can run, because on Android 8.0 and later a
     * notification posted to an unregistered channel does not appear.
     */
    init {
        setupChannels()
    }

    private fun setupChannels() {
        // Notification channels exist only from API 26; on older versions the builders'
        // setPriority values decide how intrusive each notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Messages Channel (High importance)
            val messageChannel = NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.messages_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.messages_channel_description)
                enableLights(true)
                setShowBadge(true)
            }

            // System Channel (Default importance)
            val systemChannel = NotificationChannel(
                CHANNEL_SYSTEM,
                context.getString(R.string.system_notifications_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )

            // Mix Channels (Default importance)
            val channelsChannel = NotificationChannel(
                CHANNEL_CHANNELS,
                context.getString(R.string.mix_channels_title),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.mix_channels_subtitle)
                setShowBadge(true)
            }

            // Anonymous Chat (High importance)
            val anonymousChannel = NotificationChannel(
                CHANNEL_ANONYMOUS,
                context.getString(R.string.anon_chat_title),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableLights(true)
                setShowBadge(true)
            }

            // Email Channel (Default importance)
            val emailChannel = NotificationChannel(
                CHANNEL_EMAIL,
                context.getString(R.string.mail_title),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                enableLights(true)
                setShowBadge(true)
            }

            notificationManager.createNotificationChannels(
                listOf(messageChannel, systemChannel, channelsChannel, anonymousChannel, emailChannel)
            )
        }
    }

    /**
     * Posts one notification per sender plus a shared summary. With groupName "Team" and
     * senderNickname "Nick" in a group, the title is "Nick @ Team". A group without a nickname
     * shows just the group name, or the sender's display name when groupName is null. A one-to-one
     * chat wraps the display name, or groupName if given, in the new_message_from string.
     */
    fun showChatNotification(
        senderJid: String,
        messageBody: String,
        isGroup: Boolean,
        groupName: String? = null,
        senderNickname: String? = null
    ) {
        // Rate limiting: suppress repeats of the same message from the same sender
        val rateLimitKey = "chat:$senderJid:${messageBody.hashCode()}"
        // The key hashes the body, so identical text from the same sender within a second is
        // dropped while different text passes at once; shouldRateLimit returns true when the post
        // may go ahead.
        if (!shouldRateLimit(rateLimitKey)) {
            return
        }
        var title = groupName ?: senderJid.toDisplayName(context)
        if (isGroup && senderNickname != null) {
            title = "$senderNickname @ $title"
        } else if (!isGroup) {
            title = context.getString(R.string.new_message_from, title)
        }

        // The extras tell MainActivity which conversation to open. CLEAR_TOP with SINGLE_TOP
        // delivers the intent to an existing MainActivity at the top of the stack instead of
        // starting a new copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("EXTRA_JID", senderJid)
            putExtra("EXTRA_IS_GROUP", isGroup)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The sender's hash as request code gives each sender its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with that code rather than
        // keeping old ones.
        val pendingIntent = PendingIntent.getActivity(
            context,
            senderJid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Individual notification
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP_MESSAGES) // Group messages
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        // Summary notification for the group
        val summaryBuilder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setStyle(NotificationCompat.InboxStyle()
                .setSummaryText(context.getString(R.string.new_messages_summary))
            )
            .setGroup(GROUP_MESSAGES)
            .setGroupSummary(true)
            .setAutoCancel(true)

        // The child id is the sender's hash, so a new message from the same sender replaces the
        // old one; the summary uses a fixed id and is reposted after each child so the group stays
        // bundled.
        notificationManager.notify(senderJid.hashCode(), notificationBuilder.build())
        notificationManager.notify(GROUP_MESSAGES.hashCode(), summaryBuilder.build())
    }

    /**
     * Request code and notification id both come from the rate-limit key's hash, which keeps them
     * apart from chat notifications for the same JID, since those hash the bare JID.
     */
    fun showContactRequestNotification(senderJid: String) {
        // Rate limiting for contact requests
        val rateLimitKey = "contact-request:$senderJid"
        if (!shouldRateLimit(rateLimitKey)) {
            return
        }
        
        val senderName = senderJid.toDisplayName(context)
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            rateLimitKey.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(context.getString(R.string.contact_requests_title))
            .setContentText(context.getString(R.string.contact_request_notification_body, senderName))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(rateLimitKey.hashCode(), notification)
    }

    /**
     * Not rate limited, so every call posts. Because it uses the fixed request code 0 and the
     * fixed id "system".hashCode(), each notice replaces the previous one. BigTextStyle lets long
     * text expand.
     */
    fun showSystemNotification(messageBody: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(context.getString(R.string.system_notifications_title))
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify("system".hashCode(), notification)
    }

    /**
     * Takes an id as the show methods compute it, for example a sender JID's hashCode for that
     * sender's chat notification.
     */
    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * Cancels only the id used by the chat summary; the per-sender notifications live under their
     * own ids.
     */
    fun cancelChatNotifications() {
        notificationManager.cancel(GROUP_MESSAGES.hashCode())
    }

    /**
     * Posts one notification per channel, with its id taken from the channel JID hash, so a newer
     * post replaces the older one. The rate-limit key includes the preview hash, so only identical
     * previews within a second are dropped. The route extra opens the channels screen rather than
     * a specific channel.
     */
    fun showChannelNotification(channelJid: String, channelName: String, postPreview: String) {
        val rateLimitKey = "channel:$channelJid:${postPreview.hashCode()}"
        if (!shouldRateLimit(rateLimitKey)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("EXTRA_ROUTE", "mix-channels")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            channelJid.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_CHANNELS)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(channelName)
            .setContentText(postPreview)
            .setGroup(GROUP_CHANNELS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(channelJid.hashCode(), notification)
    }

    /**
     * All anonymous notifications share one fixed id and request code, so only the latest is
     * visible; identical bodies within a second are dropped.
     */
    fun showAnonymousChatNotification(messageBody: String) {
        val rateLimitKey = "anon:${messageBody.hashCode()}"
        if (!shouldRateLimit(rateLimitKey)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("EXTRA_ROUTE", "anonymous-session")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            "anonymous".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ANONYMOUS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.anon_matched))
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify("anonymous".hashCode(), notification)
    }

    /**
     * A second mail with the same sender and subject within a second is dropped. The id is the
     * sender's hash, so a newer mail from that sender replaces the older one. The collapsed view
     * shows the subject; the expanded view shows the subject, a blank line, then the snippet.
     */
    fun showEmailNotification(sender: String, subject: String, bodySnippet: String) {
        val rateLimitKey = "email:$sender:$subject"
        if (!shouldRateLimit(rateLimitKey)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("EXTRA_ROUTE", "mail")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            sender.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_EMAIL)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(sender)
            .setContentText(subject)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(sender)
                .setSummaryText(context.getString(R.string.mail_title))
                .bigText("$subject\n\n$bodySnippet"))
            .setGroup(GROUP_EMAIL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The summary carries no text of its own and only bundles the email group; it is posted
        // after the child under a fixed id.
        val summary = NotificationCompat.Builder(context, CHANNEL_EMAIL)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setGroup(GROUP_EMAIL)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(sender.hashCode(), notification)
        notificationManager.notify(GROUP_EMAIL.hashCode(), summary)
    }

    /**
     * When the notification may be shown, returns true and records now as the key's last time.
     * When the key was last shown less than MIN_INTERVAL_MS ago, returns false and leaves the
     * stored time unchanged. Example: shown at 10000, a repeat at 10600 (gap 600) is dropped, and
     * one at 11000 (gap 1000) passes. Since a dropped call does not refresh the time, steady
     * repeats still get through once per second.
     */
    private fun shouldRateLimit(key: String): Boolean {
        val now = System.currentTimeMillis()
        // The synchronized map guards itself with its own monitor, so locking it here makes the
        // read and the put one atomic step; two threads cannot both pass for the same key.
        synchronized(recentNotifications) {
            val lastShown = recentNotifications[key]
            if (lastShown != null && now - lastShown < MIN_INTERVAL_MS) {
                return false // Rate limit - skip this notification
            }
            recentNotifications[key] = now
            return true
        }
    }
}
