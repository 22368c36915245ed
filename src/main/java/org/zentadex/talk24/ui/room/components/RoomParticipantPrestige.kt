/*
 * Reads a participant's level and tier from an XMPP data form. It returns null when the form, its
 * fields or a numeric level is missing.
 */
package org.zentadex.talk24.ui.room.components

import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.packet.DataForm

internal fun parseParticipantLevelInfo(form: DataForm?): ParticipantLevelInfo? {
    form ?: return null
    val fields = form.fields ?: return null
    val levelValue = parseParticipantLevelInfoValue(fields, "level")
        ?.toIntOrNull()
        ?.coerceAtLeast(1)
        ?: return null
    val tier = parseParticipantLevelInfoValue(fields, "tier")
        ?.takeIf { it.isNotBlank() }
        ?: "bronze"
    return ParticipantLevelInfo(level = levelValue, tier = tier)
}

private fun parseParticipantLevelInfoValue(fields: List<FormField>, name: String): String? {
    // Reading a field name may throw; such fields are treated as unnamed.
    return fields.firstOrNull { runCatching { it.fieldName }.getOrNull() == name }
        ?.values?.firstOrNull()?.toString()
}
