/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is saved locally and handed to the
 * push registration code. Each incoming message is routed by its data type to the matching
 * NotificationHelper method, and that helper is built lazily from the application context.
 */
package org.zentadex.talk24.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.PushTokenRegistrar

class Talk24FirebaseMessagingService : FirebaseMessagingService() {
    private val notificationHelper by lazy { NotificationHelper(applicationContext) }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is written to private preferences before the registration coroutine is
        // started.
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
        Log.i(TAG, "Firebase messaging token refreshed")
        // Registration runs on the IO dispatcher in a fresh scope that outlives this call and is
        // not cancelled with the service.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val settingsRepository = AppSettingsRepository(applicationContext)
            PushTokenRegistrar.registerStoredTokenIfPossible(applicationContext, settingsRepository)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A missing type counts as chat, and any unrecognised type also falls through to the chat
        // branch; a message with neither a body data field nor a notification body is ignored.
        val type = message.data["type"] ?: "chat"
        val body = message.data["body"] ?: message.notification?.body ?: return
        
        when (type) {
            "mix_channel" -> {
                val jid = message.data["jid"] ?: "unknown"
                val name = message.data["channel_name"] ?: "Channel"
                notificationHelper.showChannelNotification(jid, name, body)
            }
            "anonymous" -> {
                notificationHelper.showAnonymousChatNotification(body)
            }
            "email" -> {
                val sender = message.data["sender"] ?: "Email"
                val subject = message.data["subject"] ?: "New Message"
                notificationHelper.showEmailNotification(sender, subject, body)
            }
            else -> {
                val jid = message.data["jid"]
                // toBoolean is true only for "true" in any letter case, so any other value or a
                // missing field means a one-to-one chat.
                val isGroup = message.data["is_group"]?.toBoolean() ?: false
                val groupName = message.data["group_name"]
                val senderNickname = message.data["sender_nickname"]

                // Chat messages without a jid are dropped, because the notification id and tap
                // intent are built from it.
                if (jid != null) {
                    notificationHelper.showChatNotification(jid, body, isGroup, groupName, senderNickname)
                }
            }
        }
    }

    companion object {
        private const val TAG = "Talk24FCM"
        private const val PREFS = "talk24_firebase"
        private const val KEY_TOKEN = "messaging_token"
    }
}
