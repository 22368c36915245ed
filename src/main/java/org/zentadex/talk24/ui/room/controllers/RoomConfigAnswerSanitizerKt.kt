/*
 * Cleans answers for MUC room configuration form fields, using Smack's data-form types, before
 * they are submitted. Multi-value answers are trimmed, blanks dropped and duplicates removed, then
 * limited to the field's options when it is a list-multi that declares some. The allow-pm and
 * presence-broadcast answers first map synonyms to canonical values. Private helpers then keep a
 * candidate only if allowed, else fall back to the field's current value, then to the allowed
 * list. The allowed values are the field's options, or a fixed default list when it has none.
 */
@file:JvmName("RoomConfigAnswerSanitizerKt")

package org.zentadex.talk24.ui.room.controllers

import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.ListMultiFormField
import org.jivesoftware.smackx.xdata.ListSingleFormField

fun sanitizeMultiValueAnswer(field: FormField, values: List<String>): List<String> {
    val cleaned = values
        .flatMap { it.split(*charArrayOf()) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (field.type == FormField.Type.list_multi) {
        val multi = field.ifPossibleAs(ListMultiFormField::class.java)
        val allowed = multi?.options
            ?.map { it.valueString }
            ?.toSet()
            .orEmpty()
        // When the field declares no options, the cleaned list is returned unfiltered, so any
        // value is kept.
        if (allowed.isNotEmpty()) return cleaned.filter { it in allowed }
    }
    return cleaned
}

fun sanitizeAllowPmAnswer(field: FormField, values: List<String>): String {
    // Only the first value counts; with no values, the choice is left to the helper's fallbacks.
    val normalizedInput = values.firstOrNull()?.trim()?.lowercase().orEmpty()
    // Map common aliases onto the canonical allow-pm values.
    val canonical = when (normalizedInput) {
        "anyone", "all", "everyone", "everybody", "yes", "true", "1" -> "anyone"
        "moderators", "moderator", "admins", "admin" -> "moderators"
        "participants", "participant", "members", "member", "occupants" -> "participants"
        "none", "no", "false", "0", "no one", "nobody" -> "none"
        else -> normalizedInput
    }
    return sanitizeKnownSingleAnswer(
        field = field,
        candidate = canonical,
        defaults = listOf("anyone", "participants", "moderators", "none")
    )
}

fun sanitizePresenceBroadcastAnswer(field: FormField, values: List<String>): List<String> {
    val normalizedRaw = values
        .flatMap { it.split(*charArrayOf()) }
        .map { it.trim().lowercase() }
    val canonical = normalizedRaw.mapNotNull { value ->
        when (value) {
            "moderator", "moderators" -> "moderator"
            "participant", "participants" -> "participant"
            "visitor", "visitors" -> "visitor"
            else -> value.takeIf { it == "moderator" || it == "participant" || it == "visitor" }
        }
    }.distinct()
    return sanitizeKnownMultiAnswer(
        field = field,
        candidates = canonical,
        defaults = listOf("moderator", "participant", "visitor")
    )
}

private fun sanitizeKnownSingleAnswer(
    field: FormField,
    candidate: String,
    defaults: List<String>
): String {
    val single = field.ifPossibleAs(ListSingleFormField::class.java)
    val options = single?.options?.map { it.valueString }?.filter { it.isNotBlank() }.orEmpty()
    val allowed = options.ifEmpty { defaults }
    val current = field.firstValue?.trim().orEmpty()
    // Example: options [anyone, none], candidate "moderators" and current "none" give "none"; with
    // a blank current value the result is "anyone", the first allowed.
    return when {
        candidate in allowed -> candidate
        current in allowed -> current
        else -> allowed.first()
    }
}

private fun sanitizeKnownMultiAnswer(
    field: FormField,
    candidates: List<String>,
    defaults: List<String>
): List<String> {
    val multi = field.ifPossibleAs(ListMultiFormField::class.java)
    val options = multi?.options?.map { it.valueString }?.filter { it.isNotBlank() }.orEmpty()
    val allowed = options.ifEmpty { defaults }
    val selected = candidates.filter { it in allowed }.distinct()
    if (selected.isNotEmpty()) return selected
    val current = field.valuesAsString.map { it.trim() }.filter { it in allowed }.distinct()
    // If neither the candidates nor the current values match, every allowed value is selected.
    return current.ifEmpty { allowed }
}
