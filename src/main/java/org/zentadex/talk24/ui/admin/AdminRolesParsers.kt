package org.zentadex.talk24.ui.admin

import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.packet.DataForm

/**
 * Flattens a DataForm into [PlatformAdminPermission]s. The values of every
 * field whose name is "permissions" or contains "permission" are read, and any
 * value shaped JID:role[|permissions]:updatedAt becomes a grant, sorted by JID.
 * The field name is read inside runCatching, as reading it may throw.
 */
fun parseAdminRolePermissions(form: DataForm?): List<PlatformAdminPermission> {
    // A null form or null field list gives an empty list instead of failing.
    val fields = form?.fields ?: return emptyList()
    val out =
        fields.flatMap { field ->
            val fieldName = runCatching { field.fieldName }.getOrNull().orEmpty()
            // Matching ignores case, so a field such as "roomPermissions" also counts.
            val shouldInclude = fieldName == "permissions" || fieldName.contains("permission", ignoreCase = true)
            if (shouldInclude) {
                field.valuesAsString
            } else {
                emptyList()
            }
        }
    // The limit of 3 keeps any later colons in the timestamp part. For example, "a@x:ban|r1,
    // r2:1700" gives JID "a@x", role "ban", permissions {r1, r2} and time 1700.
    return out.mapNotNull { value ->
        val parts = value.split(":", limit = 3)
        // A value with fewer than two colons is dropped without an error.
        if (parts.size < 3) {
            return@mapNotNull null
        }
        val verbParts = parts[1].split("|", limit = 2)
        // Names are trimmed and blanks are dropped. With no "|", the set is empty.
        val rooms =
            verbParts
                .getOrNull(1)
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                .orEmpty()
                .toSet()
        // A non-numeric timestamp becomes 0 and the grant is kept.
        PlatformAdminPermission(
            jid = parts[0],
            role = verbParts[0],
            permissions = rooms,
            updatedAt = parts[2].toLongOrNull() ?: 0L,
        )
    }.sortedBy { it.jid }
}
