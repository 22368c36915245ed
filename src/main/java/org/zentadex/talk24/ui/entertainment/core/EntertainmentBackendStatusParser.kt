/*
 * Turns space-separated backend text lines into status and module records and indexes them by id.
 * Each line parser takes a leading id token, then reads key=value tokens into a map. It fills
 * typed fields from known keys and keeps the whole map as attributes. Lines without an id yield
 * null, and the list parsers skip them. The by-id helpers feed lookups such as the readiness
 * report.
 */
package org.zentadex.talk24.ui.entertainment.core

internal fun parseEntertainmentBackendStatuses(lines: List<String>): List<EntertainmentBackendActivityStatus> =
    lines.mapNotNull(::parseEntertainmentBackendStatusLine)

internal fun parseEntertainmentBackendModules(lines: List<String>): List<EntertainmentBackendModule> =
    lines.mapNotNull(::parseEntertainmentBackendModuleLine)

/**
 * Blank ids are dropped; if two records share an id, associateBy keeps the later one.
 */
internal fun entertainmentBackendStatusById(statuses: List<EntertainmentBackendActivityStatus>):
    Map<String, EntertainmentBackendActivityStatus> =
    statuses.filter { it.id.isNotBlank() }.associateBy(EntertainmentBackendActivityStatus::id)

internal fun entertainmentBackendModuleById(modules: List<EntertainmentBackendModule>):
    Map<String, EntertainmentBackendModule> =
    modules.filter { it.id.isNotBlank() }.associateBy(EntertainmentBackendModule::id)

// Line format: "<id> key=value key=value ..."
internal fun parseEntertainmentBackendStatusLine(line: String): EntertainmentBackendActivityStatus? {
    val tokens = line.split(' ').map(String::trim).filter(String::isNotBlank)
    // An empty line, or one whose first token contains '=', has no id and is rejected.
    val id = tokens.firstOrNull()?.takeIf { !it.contains('=') } ?: return null
    val fields = tokens.drop(1).mapNotNull { token ->
        val key = token.substringBefore('=').trim()
        // A bare token like live becomes key live with an empty value, and a token starting with
        // '=' is dropped. Repeated keys keep their last value.
        if (key.isBlank()) null else key to token.substringAfter('=', "").trim()
    }.toMap()

    return EntertainmentBackendActivityStatus(
        id = id,
        enabled = fields["enabled"].asBackendBoolean(),
        live = fields["live"].asBackendBoolean(),
        owner = fields["owner"].orEmpty(),
        expiresAt = fields["expires_at"]?.toLongOrNull() ?: 0L,
        attributes = fields,
    )
}

// Line format: "<id> [namespace] key=value key=value ..."
internal fun parseEntertainmentBackendModuleLine(line: String): EntertainmentBackendModule? {
    val tokens = line.split(' ').map(String::trim).filter(String::isNotBlank)
    val id = tokens.firstOrNull()?.takeIf { !it.contains('=') } ?: return null
    // The second token counts as the namespace whenever it lacks '=', so a bare flag in that
    // position becomes the title rather than a field.
    val namespace = tokens.getOrNull(1)?.takeIf { !it.contains('=') }.orEmpty()
    val fieldTokens = tokens.drop(if (namespace.isBlank()) 1 else 2)
    val fields = fieldTokens.mapNotNull { token ->
        val key = token.substringBefore('=').trim()
        if (key.isBlank()) null else key to token.substringAfter('=', "").trim()
    }.toMap()

    return EntertainmentBackendModule(
        id = id,
        title = namespace,
        storeType = fields["store"].orEmpty(),
        surfaces = fields["surfaces"].orEmpty()
            .split(',')
            .map(String::trim)
            .filter(String::isNotBlank)
            .toSet(),
        liveKit = fields["livekit"].asBackendBoolean(),
        wallet = fields["wallet"].asBackendBoolean(),
        androidMinSdk = fields["android_min_sdk"]?.toIntOrNull() ?: 24,
        attributes = fields,
    )
}

/**
 * Null or any other text gives false; true and yes match in any case, and 1 matches only exactly.
 */
internal fun String?.asBackendBoolean(): Boolean =
    equals("true", ignoreCase = true) || this == "1" || equals("yes", ignoreCase = true)
