package org.zentadex.talk24

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.zentadex.talk24.ui.call.VoiceCallUi

/**
 * Un-minimize the call UI while an active call is not yet accepted.
 */
internal fun updateVoiceCallMinimized(
    voiceCall: State<VoiceCallUi>,
    voiceCallMinimized: MutableState<Boolean>
) {
    // Any status other than "accepted" forces the call UI visible; accepted calls keep the current
    // state.
    if (voiceCall.value.active && voiceCall.value.status != "accepted") {
        voiceCallMinimized.value = false
    }
}
