/*
 * Runs one voice call at a time. User actions and peer signals from XmppManager call ad hoc
 * commands on a host derived from the owner JID, parse the returned form into a VoiceCallUi,
 * publish it on activeCall and, for most actions, send a signal to the peer. A collector on
 * activeCall turns each new state into side effects. A connected call connects the session
 * manager. An inactive call tears down audio, ringing and the notification. A terminal call is
 * logged through recordVoiceCallEvent and reset after a short delay. A polling loop refreshes
 * status while a call is active, and ringing state is guarded by the instance monitor.
 */
package org.zentadex.talk24.ui.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zentadex.talk24.MainActivity
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.call.VoiceCallSignal
import org.zentadex.talk24.util.toUsername
import java.util.Locale

/**
 * Owns the call state machine, signaling wiring, notifications and LiveKit audio session.
 */
class VoiceCallCoordinator(
    context: Context,
    private val xmppManager: XmppManager,
    private val settingsRepository: AppSettingsRepository,
    private val sessionManager: VoiceCallSessionManager,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the signal
     * collector, the state collector or the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val notificationManager = NotificationManagerCompat.from(appContext)
    private var ringtone: Ringtone? = null
    /**
     * Empty means nothing is ringing. It is only read or written under the instance lock and lets
     * a delayed ringing start see that a stop overtook it.
     */
    private var currentRingingCallId: String = ""
    /**
     * Holds keys of call events already logged, built as "callId:eventType:direction". Entries are
     * only ever added here.
     */
    private val recordedCallEvents = linkedSetOf<String>()

    /**
     * The default VoiceCallUi stands for "no call". The blank-callId guards in the actions rely on
     * it.
     */
    private val _activeCall = MutableStateFlow(VoiceCallUi())
    val activeCall: StateFlow<VoiceCallUi> = _activeCall.asStateFlow()

    /**
     * Action coroutines call tryEmit, which never suspends. Up to 8 codes can wait for a slow
     * collector, and further codes are dropped. With no collector, codes are lost.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    init {
        createIncomingCallChannel()
        scope.launch {
            // Signals are handled one after another for the scope's lifetime.
            xmppManager.voiceCallSignals.collect { signal -> handleSignal(signal) }
        }
        scope.launch {
            // StateFlow skips equal values, so each branch runs once per distinct state. Because
            // the body suspends, states emitted during the 1200 ms wait are conflated to the
            // latest one.
            activeCall.collect { call ->
                when {
                    call.connected -> {
                        stopIncomingAttention()
                        // This runs again for every distinct connected state, for example a status
                        // poll that changes any other field.
                        sessionManager.connect(call.liveKitUrl, call.token, peerDisplayName(call), call.callId)
                    }
                    // An active call that is not yet connected, such as a pending invite, keeps
                    // its ringing and notification.
                    call.active -> Unit
                    else -> {
                        stopIncomingAttention()
                        sessionManager.disconnect()
                        cancelIncomingNotification()
                        // The reset happens only if the same call is still terminal after the
                        // wait. This way an invite arriving within the 1.2 s window is not wiped.
                        if (call.terminal) {
                            recordTerminalCall(call)
                            delay(1200)
                            if (activeCall.value.callId == call.callId && activeCall.value.terminal) {
                                _activeCall.value = VoiceCallUi()
                            }
                        }
                    }
                }
            }
        }
        scope.launch {
            // Polls every 2.5 s while the call is "pending" and every 8 s once it has moved on.
            // With no active call it only rechecks each second. refreshStatus launches its own
            // coroutine, so requests are not awaited here.
            while (true) {
                val call = activeCall.value
                if (call.active) {
                    refreshStatus()
                    delay(if (call.status == "pending") 2500 else 8000)
                } else {
                    delay(1000)
                }
            }
        }
    }

    fun start(targetJid: String) {
        // Strips the resource, so "bob@host/phone " becomes "bob@host".
        val normalizedTarget = targetJid.substringBefore("/").trim()
        if (normalizedTarget.isBlank()) return
        scope.launch {
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = callCommandHost(),
                    node = "talk24-voice-call/start",
                    answers = mapOf("target_jid" to listOf(normalizedTarget)),
                )
                val call = parseVoiceCall(form, incoming = false)
                // State is published before the invite goes out. If sending fails, the call stays
                // set while "start_failed" is still emitted.
                _activeCall.value = call
                sendSignal("invite", call)
            }.onFailure {
                Log.e("VoiceCallCoordinator", "Failed to start voice call", it)
                _errors.tryEmit("start_failed")
            }
        }
    }

    fun accept() {
        val current = activeCall.value
        if (current.callId.isBlank()) return
        scope.launch {
            runCatching {
                // Ringing stops before the server request, so it stays silent even if accepting
                // fails.
                stopIncomingAttention()
                val form = xmppManager.executeAdHocCommand(
                    jid = callCommandHost(),
                    node = "talk24-voice-call/accept",
                    answers = mapOf("call_id" to listOf(current.callId)),
                )
                // Direction comes from the current state rather than from the form.
                val call = parseVoiceCall(form, incoming = current.incoming)
                _activeCall.value = call
                sendSignal("accept", call)
            }.onFailure {
                Log.e("VoiceCallCoordinator", "Failed to accept voice call", it)
                _errors.tryEmit("accept_failed")
            }
        }
    }

    fun decline() = finish("decline", "talk24-voice-call/decline")

    fun end() = finish("end", "talk24-voice-call/end")

    fun clear() {
        _activeCall.value = VoiceCallUi()
    }

    /**
     * Failures are only logged, since this runs from the polling loop and on "accept" signals.
     */
    fun refreshStatus() {
        val current = activeCall.value
        if (current.callId.isBlank()) return
        scope.launch {
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = callCommandHost(),
                    node = "talk24-voice-call/status",
                    answers = mapOf("call_id" to listOf(current.callId)),
                )
                val next = parseVoiceCall(form, incoming = current.incoming)
                _activeCall.value = next
            }.onFailure {
                Log.w("VoiceCallCoordinator", "Failed to refresh voice call", it)
            }
        }
    }

    fun setMuted(muted: Boolean) = sessionManager.setMuted(muted)

    fun setSpeakerphoneEnabled(enabled: Boolean) = sessionManager.setSpeakerphoneEnabled(enabled)

    /**
     * Shared by decline and end. The event names the signal sent to the peer after the server
     * reply.
     */
    private fun finish(event: String, node: String) {
        val current = activeCall.value
        if (current.callId.isBlank()) return
        scope.launch {
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = callCommandHost(),
                    node = node,
                    answers = mapOf("call_id" to listOf(current.callId)),
                )
                val next = parseVoiceCall(form, incoming = current.incoming)
                _activeCall.value = next
                sendSignal(event, next)
            }.onFailure {
                Log.e("VoiceCallCoordinator", "Failed to finish voice call", it)
                _errors.tryEmit("finish_failed")
            }
        }
    }

    private suspend fun handleSignal(signal: VoiceCallSignal) {
        // Comparison uses bare, lower-cased JIDs, so "Bob@Host/tab" matches "bob@host".
        val owner = xmppManager.ownerJid.substringBefore("/").lowercase(Locale.US)
        val from = signal.from.substringBefore("/").lowercase(Locale.US)
        val to = signal.to.substringBefore("/").lowercase(Locale.US)
        // Drops echoes of this account's own signals and signals addressed to another account. A
        // blank recipient is accepted.
        if (from == owner || (to.isNotBlank() && to != owner)) return
        // Unknown events are ignored. Decline and end only touch the state when the call ids
        // match, stamping endedAt locally in epoch seconds.
        when (signal.event) {
            "invite" -> handleInvite(signal)
            "accept" -> refreshStatus()
            "decline", "end" -> if (signal.callId == activeCall.value.callId) _activeCall.value = activeCall.value.copy(
                status = if (signal.event == "decline") "declined" else "ended",
                endedAt = System.currentTimeMillis() / 1000L,
            )
        }
    }

    private suspend fun handleInvite(signal: VoiceCallSignal) {
        // A second invite during an active call gets no reply at all.
        if (activeCall.value.active) {
            return
        }
        val peer = signal.from.substringBefore("/")
        val control = xmppManager.getConversationControl(peer, isGroupChat = false)
        // A blocked peer is declined on the server and signalled without ever changing activeCall.
        if (control.blockCalls) {
            declineIncomingWithoutUi(signal)
            return
        }
        val call = VoiceCallUi(
            callId = signal.callId,
            status = signal.status.ifBlank { "pending" },
            caller = signal.from,
            owner = xmppManager.ownerJid.substringBefore("/"),
            createdAt = signal.createdAt,
            incoming = true,
        )
        _activeCall.value = call
        // Muted calls still get a notification, posted silently, but no ringtone or vibration.
        showIncomingNotification(call, control.muteCalls)
        if (!control.muteCalls) startIncomingAttention(call)
    }

    private suspend fun declineIncomingWithoutUi(signal: VoiceCallSignal) {
        // Failures here are swallowed without logging or emitting an error.
        runCatching {
            val form = xmppManager.executeAdHocCommand(
                jid = callCommandHost(),
                node = "talk24-voice-call/decline",
                answers = mapOf("call_id" to listOf(signal.callId)),
            )
            val call = parseVoiceCall(form, incoming = true)
            sendSignal("decline", call)
        }
    }

    @Synchronized
    private fun startIncomingAttention(call: VoiceCallUi) {
        // A repeated start for the call already ringing does nothing.
        if (currentRingingCallId == call.callId) return
        currentRingingCallId = call.callId
        scope.launch {
            // Settings are read outside the lock because first() suspends. The id is rechecked
            // under the lock because stopIncomingAttention may have cleared it meanwhile.
            val settings = settingsRepository.settingsFlow.first()
            synchronized(this@VoiceCallCoordinator) {
                if (currentRingingCallId != call.callId) return@launch
                if (settings.voiceCallRingtoneEnabled && settings.voiceCallRingtoneMode != "silent") {
                    runCatching {
                        // Falls back to the default notification sound when no default ringtone is
                        // set.
                        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        ringtone = RingtoneManager.getRingtone(appContext, uri)?.apply {
                            audioAttributes = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                            play()
                        }
                    }
                }
                if (settings.voiceCallVibrationEnabled) {
                    runCatching {
                        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            appContext.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
                        } else {
                            @Suppress("DEPRECATION")
                            appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        }
                        // Alternates off and on times: 0 ms off, 550 on, 350 off, 550 on, 1200
                        // off. A repeat index of 0 loops this 2650 ms cycle until cancel.
                        val pattern = longArrayOf(0, 550, 350, 550, 1200)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(pattern, 0)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    private fun stopIncomingAttention() {
        // Clearing the id first makes any ringing start still waiting on settings give up.
        currentRingingCallId = ""
        runCatching { ringtone?.stop() }
        ringtone = null
        // The vibrator is cancelled even when nothing was started.
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                appContext.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            vibrator.cancel()
        }
    }

    private fun showIncomingNotification(call: VoiceCallUi, silent: Boolean) {
        // Without notification permission it returns early. Ringing from handleInvite still
        // happens.
        if (ContextCompat.checkSelfPermission(
                appContext,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val callerName = peerDisplayName(call)
        val activityIntent = Intent(appContext, MainActivity::class.java)
            .putExtra("EXTRA_ROUTE", "chat/${Uri.encode(call.caller.substringBefore("/"))}")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request codes 31, 32 and 33 (26 plus 5, 6 and 7) keep the three PendingIntents distinct,
        // so FLAG_UPDATE_CURRENT cannot overwrite one with another.
        val pendingActivity = PendingIntent.getActivity(
            appContext,
            INCOMING_NOTIFICATION_ID + 5,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val acceptIntent = PendingIntent.getBroadcast(
            appContext,
            INCOMING_NOTIFICATION_ID + 6,
            VoiceCallActionReceiver.intent(appContext, "org.zentadex.talk24.voicecall.ACCEPT"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declineIntent = PendingIntent.getBroadcast(
            appContext,
            INCOMING_NOTIFICATION_ID + 7,
            VoiceCallActionReceiver.intent(appContext, "org.zentadex.talk24.voicecall.DECLINE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification is ongoing and not auto-cancelled, so it stays until
        // cancelIncomingNotification runs from the state collector's inactive branch.
        val notification = NotificationCompat.Builder(appContext, INCOMING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(appContext.getString(R.string.voice_call_incoming_title, callerName))
            .setContentText(appContext.getString(R.string.voice_call_incoming_body))
            .setContentIntent(pendingActivity)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(silent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, appContext.getString(R.string.voice_call_decline), declineIntent)
            .addAction(android.R.drawable.ic_menu_call, appContext.getString(R.string.voice_call_accept), acceptIntent)
            .setFullScreenIntent(pendingActivity, true)
            .build()
        // A fixed id means a newer invite replaces the previous notification.
        notificationManager.notify(INCOMING_NOTIFICATION_ID, notification)
    }

    private fun cancelIncomingNotification() {
        notificationManager.cancel(INCOMING_NOTIFICATION_ID)
    }

    private fun createIncomingCallChannel() {
        // Channels only exist from API 26. Below that, the builder's priority applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            INCOMING_CHANNEL_ID,
            appContext.getString(R.string.voice_call_incoming_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = appContext.getString(R.string.voice_call_incoming_channel_desc)
            enableLights(true)
            enableVibration(true)
        }
        appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun callCommandHost(): String = voiceCallCommandHost(xmppManager.ownerJid)

    private suspend fun sendSignal(event: String, call: VoiceCallUi) {
        // A null result means there is no signal for this event and call, and nothing is sent.
        val signal = voiceCallSignalForEvent(event, call, xmppManager.ownerJid) ?: return
        xmppManager.sendVoiceCallSignal(signal.to, signal)
    }

    private fun peerDisplayName(call: VoiceCallUi): String {
        val peerJid = voiceCallPeerJid(call, xmppManager.ownerJid.substringBefore("/"))
        val username = peerJid.toUsername()
        // Falls back to the full bare JID when no username can be derived.
        return username.ifBlank { peerJid }
    }

    private fun recordTerminalCall(call: VoiceCallUi) {
        if (call.callId.isBlank()) return
        val direction = if (call.incoming) "incoming" else "outgoing"
        // The start time prefers acceptedAt, then createdAt, else 0.
        val startedAt = when {
            call.acceptedAt > 0L -> call.acceptedAt
            call.createdAt > 0L -> call.createdAt
            else -> 0L
        }
        val endedAt = call.endedAt.takeIf { it > 0L } ?: (System.currentTimeMillis() / 1000L)
        // Only accepted calls that ended get a duration. For example, acceptedAt 1000 and endedAt
        // 1065 give 65 s, and a negative difference becomes 0.
        val duration = if (call.status == "ended" && call.acceptedAt > 0L) {
            (endedAt - call.acceptedAt).coerceAtLeast(0L)
        } else 0L
        // An "ended" call with zero duration falls through to the direction check, giving
        // "no_answer" for outgoing and "missed" for incoming calls.
        val eventType = when {
            call.status == "ended" && duration > 0L -> "ended"
            call.status == "missed" -> "missed"
            call.status == "declined" -> "declined"
            direction == "outgoing" -> "no_answer"
            else -> "missed"
        }
        val key = "${call.callId}:$eventType:$direction"
        // A key such as "c1:ended:outgoing" is logged once. Later terminal states that map to the
        // same key are skipped.
        if (!recordedCallEvents.add(key)) return
        xmppManager.recordVoiceCallEvent(
            peerJid = peerJid(call),
            callId = call.callId,
            direction = direction,
            eventType = eventType,
            startedAt = startedAt,
            endedAt = endedAt,
            durationSeconds = duration,
        )
    }

    private fun peerJid(call: VoiceCallUi): String =
        voiceCallPeerJid(call, xmppManager.ownerJid.substringBefore("/"))

    companion object {
        const val INCOMING_CHANNEL_ID = "voice_call_incoming_channel"
        // Also the base for the PendingIntent request codes in showIncomingNotification.
        const val INCOMING_NOTIFICATION_ID = 26
    }
}
