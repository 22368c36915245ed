// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md): hands the device list and the
// choice to Twilio's AudioSwitch, as the SDK's handler does; a host where AudioSwitch cannot start
// (no Bluetooth or wired-headset services) lists no devices.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(context: Context) {
    private val appContext = context.applicationContext
    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun start() {
        if (audioSwitch != null) return
        audioSwitch = runCatching { AudioSwitch(appContext).apply { start { _, _ -> } } }.getOrNull()
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }

    fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
