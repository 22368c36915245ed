/*
 * Routes call audio to the built-in speaker while isPcQuality is true, using
 * setCommunicationDevice on Android S and later, or speakerphone on older versions. It puts the
 * audio routing back to normal when the effect leaves composition.
 */
package org.zentadex.talk24.ui.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun AudioStageAndroidAudioRouteEffect(isPcQuality: Boolean) {
    val context = LocalContext.current
    // Because the effect is keyed on isPcQuality, changing that value disposes the previous
    // effect, which resets routing, before the new one runs.
    DisposableEffect(isPcQuality) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (isPcQuality) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // If no built-in speaker is offered, the mode stays in communication but the
                // device is left unchanged.
                val preferred = audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                if (preferred != null) {
                    audioManager.setCommunicationDevice(preferred)
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            }
        }
        // The dispose step also runs when isPcQuality was false, so a reset to normal happens
        // either way.
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            // The mode is set back to normal only after the communication device or speakerphone
            // has been released.
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }
}
