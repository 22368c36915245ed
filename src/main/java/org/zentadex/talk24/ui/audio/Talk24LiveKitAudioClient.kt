/*
 * Runs one LiveKit voice room for the audio stage and reports its condition as a StateFlow of
 * AudioStageRtcState. connect releases any earlier room, sets up the Android audio session (focus,
 * communication mode, output device), creates a room, starts collecting its events and then
 * connects. Room events, mute changes and private-call suspension all write into the same state,
 * either through updateStateFromRoom or by copying the current value. The flags
 * publishAudioInCurrentRoom, desiredMuted and suspendedByPrivateCall together decide whether the
 * microphone is on and whether remote audio can be heard. disconnect clears these flags and
 * restores the saved audio mode and speakerphone setting.
 */
package org.zentadex.talk24.ui.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

open class Talk24LiveKitAudioClient(context: Context) {
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(AudioStageRtcState())
    val state: StateFlow<AudioStageRtcState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Main.immediate runs the
     * event collector on the main thread, without a re-dispatch when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioHandler = AudioSwitchHandler(appContext)
    private var room: Room? = null
    private var eventsJob: Job? = null
    private var publishAudioInCurrentRoom = false
    /**
     * This is the user's own mute choice, kept apart from suspendedByPrivateCall so that ending a
     * suspension brings the user's choice back.
     */
    private var desiredMuted = false
    private var suspendedByPrivateCall = false
    /**
     * Saved by configureAudioSession before it changes anything, and written back by
     * releaseAudioSession.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneState = false

    suspend fun connect(
        url: String,
        token: String,
        publishAudio: Boolean
    ) {
        // A blank url or token returns at once and leaves any current room and the state
        // untouched.
        if (url.isBlank() || token.isBlank()) return
        // Releasing first means configureAudioSession saves the device's real mode rather than the
        // MODE_IN_COMMUNICATION set for the previous room.
        disconnect()
        _state.value = AudioStageRtcState(connecting = true)
        runCatching {
            publishAudioInCurrentRoom = publishAudio
            // A listen-only connection (publishAudio false) starts out muted.
            desiredMuted = !publishAudio
            suspendedByPrivateCall = false
            configureAudioSession(publishAudio = publishAudio)
            val nextRoom = LiveKit.create(appContext)
            room = nextRoom
            // The collector starts before connect, so it is already running while the connection
            // is made.
            eventsJob = scope.launch {
                nextRoom.events.events.collect { event ->
                    when (event) {
                        is RoomEvent.Connected,
                        is RoomEvent.Reconnected,
                        is RoomEvent.ParticipantConnected,
                        is RoomEvent.ParticipantDisconnected,
                        is RoomEvent.ActiveSpeakersChanged,
                        is RoomEvent.ConnectionQualityChanged,
                        is RoomEvent.TrackMuted,
                        is RoomEvent.TrackUnmuted -> updateStateFromRoom(nextRoom)
                        is RoomEvent.Reconnecting -> _state.value = _state.value.copy(connecting = true)
                        is RoomEvent.TrackSubscribed -> (event.track as? RemoteAudioTrack)?.apply {
                            // Every newly subscribed remote audio track takes the current
                            // suspension into account: volume 0.0 during a private call, otherwise
                            // 1.0, the same values that setSuspendedByPrivateCall applies to
                            // existing tracks.
                            start()
                            setVolume(if (suspendedByPrivateCall) 0.0 else 1.0)
                        }
                        is RoomEvent.Disconnected -> _state.value = AudioStageRtcState(
                            error = event.error?.message
                        )
                        else -> Unit
                    }
                }
            }
            nextRoom.connect(
                url = url,
                token = token,
                options = ConnectOptions(
                    autoSubscribe = true,
                    audio = publishAudio
                )
            )
            if (publishAudio) {
                nextRoom.localParticipant.setMicrophoneEnabled(enabled = true)
            }
            // muted is passed explicitly, so a listen-only room reports muted true from the start.
            updateStateFromRoom(nextRoom, muted = desiredMuted)
        }.onFailure { error ->
            eventsJob?.cancelAndJoin()
            eventsJob = null
            room?.disconnect()
            room = null
            releaseAudioSession()
            // The state is replaced as a whole, so only the error message remains and connected is
            // false.
            _state.value = AudioStageRtcState(error = error.message)
        }
    }

    /**
     * With no room the call returns before desiredMuted is stored, so a mute chosen before
     * connecting has no effect.
     */
    suspend fun setMuted(muted: Boolean) {
        val currentRoom = room ?: return
        desiredMuted = muted
        runCatching {
            // The mic is on only when all three conditions hold. For example, publishing, unmuted
            // and suspended gives false.
            currentRoom.localParticipant.setMicrophoneEnabled(
                enabled = publishAudioInCurrentRoom && !muted && !suspendedByPrivateCall
            )
            // While suspended, the reported muted is true even after the user unmutes.
            _state.value = _state.value.copy(
                muted = muted || suspendedByPrivateCall,
                suspendedByPrivateCall = suspendedByPrivateCall,
                error = null
            )
        }.onFailure { error ->
            _state.value = _state.value.copy(error = error.message)
        }
    }

    suspend fun setSuspendedByPrivateCall(suspended: Boolean) {
        // Repeated calls with the same value do nothing.
        if (suspendedByPrivateCall == suspended) return
        suspendedByPrivateCall = suspended
        val currentRoom = room
        // Without a room only the flag and the state change, and the next connect resets the flag
        // to false.
        if (currentRoom == null) {
            _state.value = _state.value.copy(
                muted = suspended || desiredMuted,
                suspendedByPrivateCall = suspended
            )
            return
        }
        runCatching {
            currentRoom.localParticipant.setMicrophoneEnabled(
                enabled = publishAudioInCurrentRoom && !desiredMuted && !suspended
            )
            // This covers only tracks that already exist. Tracks subscribed later get their volume
            // in the TrackSubscribed handler.
            currentRoom.remoteParticipants.values
                .flatMap { it.trackPublications.values }
                .mapNotNull { publication -> publication.track as? RemoteAudioTrack }
                .forEach { track -> track.setVolume(if (suspended) 0.0 else 1.0) }
            updateStateFromRoom(currentRoom, muted = desiredMuted || suspended)
        }.onFailure { error ->
            _state.value = _state.value.copy(
                muted = desiredMuted || suspended,
                suspendedByPrivateCall = suspended,
                error = error.message
            )
        }
    }

    /**
     * Routing goes through AudioSwitch first. On Android 12 and later the AudioManager
     * communication device is also set; older versions use the deprecated speakerphone flag.
     */
    fun setSpeakerphoneEnabled(enabled: Boolean) {
        runCatching {
            selectCommunicationRoute(enabled)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val desiredType = if (enabled) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else {
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                }
                val devices = audioManager.availableCommunicationDevices
                // Without the speaker, fall back from Bluetooth to a wired headset, then the earpiece.
                val target = devices.firstOrNull { it.type == desiredType }
                    ?: if (!enabled) {
                        devices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    } else {
                        null
                    }
                // If no device matches, the routing is left as it is, but the state below still
                // reports the requested speakerphone value.
                if (target != null) {
                    audioManager.setCommunicationDevice(target)
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = enabled
            }
            _state.value = _state.value.copy(speakerphoneEnabled = enabled)
        }.onFailure { error ->
            _state.value = _state.value.copy(error = error.message)
        }
    }

    /**
     * With the speaker off, the order of preference is Bluetooth headset, then wired headset, then
     * earpiece. If none is present, nothing is selected.
     */
    private fun selectCommunicationRoute(speakerphone: Boolean) {
        val devices = audioHandler.availableAudioDevices
        val target = if (speakerphone) {
            devices.firstOrNull { it is AudioDevice.Speakerphone }
        } else {
            devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
                ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
                ?: devices.firstOrNull { it is AudioDevice.Earpiece }
        }
        if (target != null) {
            audioHandler.selectDevice(target)
        }
    }

    /**
     * cancel does not wait for the collector to finish, unlike the failure path in connect.
     */
    fun disconnect() {
        eventsJob?.cancel()
        eventsJob = null
        room?.disconnect()
        room = null
        publishAudioInCurrentRoom = false
        desiredMuted = false
        suspendedByPrivateCall = false
        releaseAudioSession()
        _state.value = AudioStageRtcState()
    }

    private fun configureAudioSession(publishAudio: Boolean) {
        // This must be read before the mode is changed below, or restoring it would be pointless.
        previousAudioMode = audioManager.mode
        @Suppress("DEPRECATION")
        previousSpeakerphoneState = audioManager.isSpeakerphoneOn
        requestAudioFocus()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioHandler.start()
        selectStableAudioDevice(publishAudio)
    }

    /**
     * A headset always wins. After that, a publishing user gets the earpiece first and a listener
     * gets the loudspeaker first.
     */
    private fun selectStableAudioDevice(publishAudio: Boolean) {
        val devices = audioHandler.availableAudioDevices
        val device = devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
            ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
            ?: if (publishAudio) {
                devices.firstOrNull { it is AudioDevice.Earpiece }
                    ?: devices.firstOrNull { it is AudioDevice.Speakerphone }
            } else {
                devices.firstOrNull { it is AudioDevice.Speakerphone }
                    ?: devices.firstOrNull { it is AudioDevice.Earpiece }
            }
        if (device != null) {
            audioHandler.selectDevice(device)
        }
        // The legacy speakerphone flag is set only for a listen-only session that ended up on the
        // loudspeaker.
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = !publishAudio && device is AudioDevice.Speakerphone
    }

    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .build()
            // The request object is stored so that releaseAudioSession can abandon the same
            // request.
            audioManager.requestAudioFocus(requireNotNull(audioFocusRequest))
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    /**
     * Each step is wrapped on its own, so one failing call does not stop the remaining settings
     * from being restored.
     */
    private fun releaseAudioSession() {
        runCatching { audioHandler.stop() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audioManager.clearCommunicationDevice() }
        }
        runCatching { audioManager.mode = previousAudioMode }
        runCatching {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = previousSpeakerphoneState
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }

    /**
     * Set only on Android 8 and later and cleared when focus is abandoned.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * If muted is not given, the last reported value is kept.
     */
    private fun updateStateFromRoom(activeRoom: Room, muted: Boolean = _state.value.muted) {
        // The local participant is included in the count. For example, two remote participants
        // give participantCount 3.
        val participants = activeRoom.remoteParticipants.values + activeRoom.localParticipant
        // Identities are lowercased with Locale.ROOT, so the sets do not depend on the device
        // language.
        val speaking = activeRoom.activeSpeakers
            .mapNotNull { it.identity?.value?.lowercase(Locale.ROOT) }
            .toMutableSet()
        // The local identity is added only while unmuted, so a muted local user is never shown as
        // speaking by this step.
        if (!muted && activeRoom.localParticipant.isSpeaking) {
            activeRoom.localParticipant.identity?.value?.lowercase(Locale.ROOT)?.let(speaking::add)
        }
        _state.value = _state.value.copy(
            connected = true,
            connecting = false,
            muted = muted,
            suspendedByPrivateCall = suspendedByPrivateCall,
            participantCount = participants.size,
            speakerIdentities = speaking,
            poorConnectionIdentities = participants
                .filter {
                    // Both POOR and LOST count as a poor connection.
                    it.connectionQuality == ConnectionQuality.POOR ||
                        it.connectionQuality == ConnectionQuality.LOST
                }
                .mapNotNull { it.identity?.value?.lowercase(Locale.ROOT) }
                .toSet(),
            error = null
        )
    }
}
