/*
 * Describes the audio stage as a room entertainment activity and turns the room's audio stage
 * state into the spec the UI draws. The fixed descriptor supplies title, icon, accent, store and
 * surface data. build copies those fields and derives state, metric, route and primary action from
 * context.audioStage.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R

internal object AudioStageActivityModule : EntertainmentActivityModule {
    override val kind = EntertainmentActivityKind.AudioStage
    /**
     * Shows on the Manage and Floating surfaces; backendId "audio_stage" is the key the gate
     * report uses when it drops duplicates.
     */
    override val descriptor = EntertainmentActivityDescriptor(
        kind = kind,
        backendId = "audio_stage",
        titleRes = R.string.entertainment_audio_stage_title,
        descriptionRes = R.string.entertainment_audio_stage_desc,
        adminBodyRes = R.string.admin_entertainment_audio_scope,
        icon = Icons.Default.RecordVoiceOver,
        accent = Color(0xFFFF2E93),
        storeTab = "audio_stage",
        storeProductType = "room_audio_stage",
        surfaces = setOf(EntertainmentActivitySurface.Manage, EntertainmentActivitySurface.Floating),
        capabilities = EntertainmentActivityCapabilities(true, true)
    )

    override fun build(context: EntertainmentRoomContext): EntertainmentActivitySpec = with(descriptor) {
        // Live is checked first, so it wins whenever live is true, whatever enabled says; only a
        // stage with neither flag set is Locked.
        val state = when {
            context.audioStage.live -> EntertainmentActivityState.Live
            context.audioStage.enabled -> EntertainmentActivityState.Available
            else -> EntertainmentActivityState.Locked
        }
        // The title becomes the metric only when liveStartedAt is above zero, otherwise an empty
        // string. Route and primary action depend on enabled alone, so a live but disabled stage
        // gets no route and a Store action.
        EntertainmentActivitySpec(
            kind = kind,
            titleRes = titleRes,
            descriptionRes = descriptionRes,
            icon = icon,
            accent = accent,
            state = state,
            metric = if (context.audioStage.liveStartedAt > 0L) context.audioStage.title else "",
            route = if (context.audioStage.enabled) "room-audio-stage/${context.encodedRoomJid}" else null,
            storeTab = storeTab,
            surfaces = surfaces,
            capabilities = capabilities,
            primaryAction = if (context.audioStage.enabled) {
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Open,
                    labelRes = R.string.entertainment_open_activity,
                    icon = Icons.Default.PlayArrow,
                    route = "room-audio-stage/${context.encodedRoomJid}"
                )
            } else {
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Store,
                    labelRes = R.string.entertainment_open_store,
                    icon = Icons.Default.ShoppingCart
                )
            }
        )
    }
}
