/*
 * Turns the form returned by the room audit command into event records, skipping malformed
 * entries; a missing form or events field yields an empty list.
 */
package org.zentadex.talk24.ui.room

import org.jivesoftware.smackx.xdata.packet.DataForm

// Each value of the "events" field is "createdAt:event:actor:target:before:after:reason"; the reason may contain colons.
fun parseRoomAuditEvents(form: DataForm?): List<RoomAuditEvent> {
    if (form == null) return emptyList()
    return form.fields.firstOrNull { it.fieldName == "events" }?.values.orEmpty().mapNotNull { raw ->
        val parts = raw.toString().split(":", limit = 7)
        // Entries with fewer than seven parts are dropped, not failing the list.
        if (parts.size < 7) return@mapNotNull null
        // A non-numeric timestamp becomes 0 instead of dropping the entry.
        RoomAuditEvent(
            createdAt = parts[0].toLongOrNull() ?: 0L,
            event = parts[1],
            actor = parts[2],
            target = parts[3],
            beforeValue = parts[4],
            afterValue = parts[5],
            reason = parts[6]
        )
    }
}
