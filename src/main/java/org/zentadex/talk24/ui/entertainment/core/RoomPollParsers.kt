/*
 * Turns server poll data into UI models. parseRoomPoll reads the current poll from named data-form
 * fields, and parseRoomPollArchiveLine reads one pipe-delimited archive record. Both pass each
 * option entry to parseRoomPollOptionLine, which expects "index|text|votes" and silently drops
 * entries it can't read. Missing or non-numeric numbers fall back to 0, or to -1 for the selected
 * index, so bad input never throws.
 */
package org.zentadex.talk24.ui.entertainment.core

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollOptionUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.util.formValue
import org.zentadex.talk24.util.formValues

/**
 * Parses a room poll state form into [RoomPollUi].
 * Returns an inactive poll when `active` is not "true".
 */
internal fun parseRoomPoll(form: DataForm): RoomPollUi {
    if (!formValue(form, "active").equals("true", ignoreCase = true)) {
        return RoomPollUi()
    }
    val id = formValue(form, "poll_id")
    val question = formValue(form, "question")
    val created = formValue(form, "created_at").toLongOrNull() ?: 0L
    val expires = formValue(form, "expires_at").toLongOrNull() ?: 0L
    val eligible = formValue(form, "eligible").ifBlank { "all" }
    val canVote = formValue(form, "can_vote").equals("true", ignoreCase = true)
    val voted = formValue(form, "voted").equals("true", ignoreCase = true)
    // -1 means no selection, and it is also what an absent or unparsable value gives.
    val selected = formValue(form, "selected_index").toIntOrNull() ?: -1
    val options = formValues(form, "options").mapNotNull(::parseRoomPollOptionLine)
    return RoomPollUi(true, id, question, created, expires, eligible, canVote, voted, selected, options)
}

internal fun parseRoomPollArchiveLine(line: String): RoomPollArchiveUi? {
    val parts = line.split("|").map { it.trim() }
    // Field order is id, question, two timestamps, total and then options, so a record with only
    // five fields such as "a|b|1|2|3" has no option list and yields null.
    if (parts.size < 6) return null
    // Everything after the fifth field is the ";"-separated option list, which may itself contain "|".
    val optionLine = parts.drop(5).joinToString("|")
    val options = optionLine.split(";").map { it.trim() }.mapNotNull(::parseRoomPollOptionLine)
    // When the total field isn't a number, it is rebuilt from the options: options
    // "0|Yes|2;1|No|3" give a total of 5.
    return RoomPollArchiveUi(
        parts[0],
        parts[1],
        parts[2].toLongOrNull() ?: 0L,
        parts[3].toLongOrNull() ?: 0L,
        parts[4].toIntOrNull() ?: options.sumOf { it.votes },
        options,
    )
}

private fun parseRoomPollOptionLine(line: String): RoomPollOptionUi? {
    val parts = line.split("|").map { it.trim() }
    // "1|Yes" has only two parts and is dropped, and so is "x|Yes|4" because its index is not a
    // number, but "2|No|abc" is kept with 0 votes.
    if (parts.size < 3) return null
    val index = parts[0].toIntOrNull() ?: return null
    return RoomPollOptionUi(index, parts[1], parts[2].toIntOrNull() ?: 0)
}
