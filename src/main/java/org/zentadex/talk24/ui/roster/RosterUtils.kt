/*
 * Formats chat timestamps for the roster and pulls a conference room JID out of invite text.
 */
package org.zentadex.talk24.ui.roster

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatChatTime(timestamp: Long): String {
    val now = System.currentTimeMillis()
    val diff = now - timestamp
    // Timestamps less than a day (86,400,000 ms) from now, past or future, show HH:mm; all others
    // show dd/MM.
    val sdf = if (Math.abs(diff) < 86400000L) {
        SimpleDateFormat("HH:mm", Locale.getDefault())
    } else {
        SimpleDateFormat("dd/MM", Locale.getDefault())
    }
    return sdf.format(Date(timestamp))
}

fun extractRoomInviteJid(body: String): String? {
    // "Join the conversation muc:room@conference.host."
    // "muc:room@conference.host"
    val regex = "(?:^|\\s)muc:([^\\s<>\"']+@conference\\.[^\\s<>\"']+)".toRegex(RegexOption.IGNORE_CASE)
    return regex.find(body)?.groupValues?.getOrNull(1)?.trim()?.trimEnd('.')
}
