/*
 * Turns the data forms returned by the room audio stage commands into UI models. A flag counts as
 * true only when its value is "true", ignoring case; a missing or unparsable number falls back to
 * a fixed default. Seats come from the multi-valued "seats" field, one pipe-separated line per
 * seat, and malformed lines are dropped instead of failing the whole parse.
 */
package org.zentadex.talk24.ui.audio

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.domain.audio.RoomAudioStageSeatUi
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.util.formValue
import org.zentadex.talk24.util.formValues

/**
 * If "enabled" is missing or not "true", every other field is ignored and a default model is
 * returned. Otherwise `guest_seats` "abc" or a missing value gives 3, and bad timestamps give 0.
 */
fun parseRoomAudioStage(form: DataForm): RoomAudioStageUi {
    if (!form.formValue("enabled").equals("true", ignoreCase = true)) {
        return RoomAudioStageUi()
    }
    return RoomAudioStageUi(
        enabled = true,
        owner = form.formValue("owner"),
        title = form.formValue("title"),
        phrase = form.formValue("phrase"),
        guestSeats = form.formValue("guest_seats")?.toIntOrNull() ?: 3,
        live = form.formValue("live").equals("true", ignoreCase = true),
        liveStartedAt = form.formValue("live_started_at")?.toLongOrNull() ?: 0L,
        expiresAt = form.formValue("expires_at")?.toLongOrNull() ?: 0L,
        canManage = form.formValue("can_manage").equals("true", ignoreCase = true),
        liveKitConfigured = form.formValue("livekit_configured").equals("true", ignoreCase = true),
        seats = form.formValues("seats").mapNotNull { raw -> parseRoomAudioStageSeatLine(raw) },
    )
}

/**
 * Unlike the stage parser, this one has no enabled check. A missing or blank role becomes
 * "listener", and a missing or non-numeric `seat_index` becomes -1.
 */
fun parseRoomAudioStageToken(form: DataForm): RoomAudioStageTokenUi {
    return RoomAudioStageTokenUi(
        liveKitUrl = form.formValue("livekit_url"),
        room = form.formValue("room"),
        token = form.formValue("token"),
        canPublish = form.formValue("can_publish").equals("true", ignoreCase = true),
        role = form.formValue("role").orEmpty().ifBlank { "listener" },
        seatIndex = form.formValue("seat_index")?.toIntOrNull() ?: -1,
    )
}

// A seat line holds at least seven pipe-separated fields; lines with a non-numeric index are skipped.
private fun parseRoomAudioStageSeatLine(raw: String): RoomAudioStageSeatUi? {
    // "2|requested|a@b|Ann||1700|0" yields seven parts with an empty role. Fields past
    // the seventh are ignored.
    val parts = raw.split("|").map { it.trim() }
    // Lines with too few fields return null, and `mapNotNull` in the caller drops them.
    if (parts.size < 7) {
        return null
    }
    return RoomAudioStageSeatUi(
        index = parts[0].toIntOrNull() ?: return null,
        status = parts[1],
        occupant = parts[2],
        nickname = parts[3],
        role = parts[4],
        requestedAt = parts[5].toLongOrNull() ?: 0L,
        approvedAt = parts[6].toLongOrNull() ?: 0L,
    )
}
