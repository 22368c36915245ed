/*
 * Builds an AnonymousChatState from an XMPP data form. anonymousFormValues flattens the form into
 * a map from field name to values, and anonymousStateFromForm reads each key from that map with a
 * fallback default. parseAnonymousMessage turns each "messages" value into an AnonymousMessage and
 * drops malformed lines. A null form gives an empty map, so every property takes its default.
 */
package org.zentadex.talk24.ui.anonymous

import android.util.Base64
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.model.ProfileInterests

internal fun anonymousStateFromForm(form: DataForm?): AnonymousChatState {
    val values = anonymousFormValues(form)
    // The defaults differ by flag: profileComplete and serviceEnabled stay true unless the value
    // is exactly "false", while the other flags stay false unless the value is exactly "true".
    // Numbers that fail toIntOrNull fall back, so a daily_limit of "abc" becomes 5.
    return AnonymousChatState(
        profileComplete = values["profile_complete"]?.firstOrNull() != "false",
        serviceEnabled = values["service_enabled"]?.firstOrNull() != "false",
        missingGender = values["missing_gender"]?.firstOrNull() == "true",
        missingBirthDate = values["missing_birth_date"]?.firstOrNull() == "true",
        missingInterests = values["missing_interests"]?.firstOrNull() == "true",
        matched = values["matched"]?.firstOrNull() == "true",
        waiting = values["waiting"]?.firstOrNull() == "true",
        sessionId = values["session_id"]?.firstOrNull().orEmpty(),
        remaining = values["remaining"]?.firstOrNull()?.toIntOrNull() ?: 0,
        dailyLimit = values["daily_limit"]?.firstOrNull()?.toIntOrNull() ?: 5,
        canGenderFilter = values["can_gender_filter"]?.firstOrNull() == "true",
        canAgeFilter = values["can_age_filter"]?.firstOrNull() == "true",
        canInterestMatch = values["can_interest_match"]?.firstOrNull() == "true",
        canStylePack = values["can_style_pack"]?.firstOrNull() == "true",
        maxImages = values["max_images"]?.firstOrNull()?.toIntOrNull() ?: 5,
        maxVideos = values["max_videos"]?.firstOrNull()?.toIntOrNull() ?: 2,
        maxAudios = values["max_audios"]?.firstOrNull()?.toIntOrNull() ?: 0,
        messageMax = values["message_max"]?.firstOrNull()?.toIntOrNull() ?: 1600,
        activeTargetGender = values["active_target_gender"]?.firstOrNull().orEmpty().ifBlank { "any" },
        activeMinAge = values["active_min_age"]?.firstOrNull()?.toIntOrNull() ?: 0,
        activeMaxAge = values["active_max_age"]?.firstOrNull()?.toIntOrNull() ?: 0,
        activeMatchInterests = ProfileInterests.normalize(values["active_match_interests"].orEmpty()),
        profileInterests = ProfileInterests.normalize(values["profile_interests"].orEmpty()),
        messages = values["messages"].orEmpty().mapNotNull { line -> parseAnonymousMessage(line) },
        result = values["result"]?.firstOrNull().orEmpty(),
        errorCode = values["error_code"]?.firstOrNull().orEmpty(),
        serverErrorMessage = values["error_message"]?.firstOrNull().orEmpty(),
    )
}

private fun anonymousFormValues(form: DataForm?): Map<String, List<String>> {
    if (form == null) return emptyMap()
    // associate keeps the last field when two fields share a name.
    return form.fields.associate { field -> field.fieldName to field.valuesAsString }
}

private fun parseAnonymousMessage(line: String): AnonymousMessage? {
    // Format: id|sender|kind|timestamp|base64 text
    val parts = line.split("|", limit = 5)
    // A line with fewer than five parts returns null, and mapNotNull in the caller drops it from
    // messages.
    if (parts.size < 5) return null

    // Invalid Base64 gives an empty body instead of an exception, so one bad message does not stop
    // the rest of the list from parsing.
    val text = runCatching {
        String(Base64.decode(parts[4], Base64.DEFAULT), Charsets.UTF_8)
    }.getOrDefault("")

    return AnonymousMessage(
        id = parts[0],
        fromMe = parts[1] == "me",
        kind = parts[2],
        timestamp = parts[3].toLongOrNull() ?: 0L,
        body = text,
    )
}
