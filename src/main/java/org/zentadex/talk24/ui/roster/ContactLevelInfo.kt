package org.zentadex.talk24.ui.roster

import org.jivesoftware.smackx.xdata.packet.DataForm

/**
 * Plain value pair; equality and copy() cover both level and tier.
 */
data class ContactLevelInfo(val level: Int, val tier: String)

/**
 * Level and tier from a `talk24-store/level-status` answer: null without a numeric level, a level
 * below 1 counts as 1 and a blank tier as "bronze".
 */
internal fun parseContactLevelInfo(form: DataForm?): ContactLevelInfo? {
    val fields = form?.fields ?: return null
    fun value(name: String): String? =
        fields.firstOrNull { runCatching { it.fieldName }.getOrNull() == name }?.values?.firstOrNull()?.toString()
    val level = value("level")?.toIntOrNull()?.coerceAtLeast(1) ?: return null
    return ContactLevelInfo(level, value("tier")?.takeIf { it.isNotBlank() } ?: "bronze")
}
