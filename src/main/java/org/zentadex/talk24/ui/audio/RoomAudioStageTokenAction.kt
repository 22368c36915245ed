/*
 * Three outcomes for a held audio-stage token after a stage status refresh.
 */
package org.zentadex.talk24.ui.audio

enum class RoomAudioStageTokenAction {
    Keep,
    Clear,
    Refresh,
}
