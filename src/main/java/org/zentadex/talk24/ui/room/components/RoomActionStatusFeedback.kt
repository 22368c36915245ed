/*
 * Maps status codes from room moderation, configuration, poll, audio stage and game actions to
 * string resources and shows the matching message once as a short toast. The composable reruns its
 * effect whenever the status value changes and looks the code up through the mapping function.
 * After the toast it calls onConsumed so the caller can clear the status. Null or unknown codes
 * show nothing and are never consumed.
 */
package org.zentadex.talk24.ui.room.components

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import org.zentadex.talk24.R

/**
 * Any unlisted code, such as "ok_unknown", returns null, as does null itself. "err_forbidden" maps
 * to one generic permission message whatever the action was.
 */
internal fun roomActionStatusMessageRes(status: String?): Int? {
    return when (status) {
        "ok_ban" -> R.string.ban_success
        "err_ban" -> R.string.ban_failed
        "err_forbidden" -> R.string.error_permission_denied
        "ok_unban" -> R.string.unban_success
        "ok_kick" -> R.string.kick_success
        "err_unban" -> R.string.unban_failed
        "err_kick" -> R.string.kick_failed
        "ok_grant_member" -> R.string.grant_member_success
        "err_grant_member" -> R.string.grant_member_failed
        "ok_clear_history" -> R.string.chat_history_clear_success
        "err_clear_history" -> R.string.chat_history_clear_failed
        "ok_config" -> R.string.config_update_success
        "err_config" -> R.string.config_update_failed
        "ok_subject" -> R.string.subject_update_success
        "err_subject" -> R.string.subject_update_failed
        "ok_poll" -> R.string.room_poll_created
        "err_poll" -> R.string.room_poll_failed
        "ok_poll_vote" -> R.string.room_poll_vote_saved
        "err_poll_vote" -> R.string.room_poll_vote_failed
        "ok_device_ban" -> R.string.room_device_ban_success
        "err_device_ban" -> R.string.room_device_ban_failed
        "ok_room_profile" -> R.string.room_profile_update_success
        "err_room_profile" -> R.string.room_profile_update_failed
        "ok_audio_stage_invite" -> R.string.audio_stage_invited
        "ok_audio_stage_request" -> R.string.audio_stage_request_sent
        "ok_audio_stage_leave" -> R.string.audio_stage_left
        "ok_audio_stage_clear" -> R.string.audio_stage_seat_cleared
        "err_audio_stage" -> R.string.audio_stage_action_failed
        "ok_room_game" -> R.string.room_game_action_done
        "err_room_game" -> R.string.room_game_action_failed
        "err_room_game_conflict" -> R.string.room_game_conflict_active
        else -> null
    }
}

@Composable
internal fun RoomActionStatusToastEffect(
    status: String?,
    onConsumed: () -> Unit,
) {
    val context = LocalContext.current
    // The effect is keyed on status, so setting the same code again without clearing it does not
    // relaunch it. A code must be cleared and then set again to show a second toast.
    LaunchedEffect(status) {
        val messageRes = roomActionStatusMessageRes(status)
        if (messageRes != null) {
            Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_SHORT).show()
            // This runs only after a toast has been shown, so an unmapped status stays in place.
            onConsumed()
        }
    }
}
