/*
 * Writes the current epoch time in seconds into a Compose state about once a second for as long as
 * the call status stays "accepted".
 */
package org.zentadex.talk24.ui.call

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun updateElapsedSeconds(
    call: VoiceCallUi,
    nowSeconds: MutableLongState,
) {
    while (call.status == "accepted") {
        nowSeconds.value = System.currentTimeMillis() / 1_000
        delay(1_000)
    }
}
