package org.zentadex.talk24.util

import android.content.Context
import java.util.Locale
import org.zentadex.talk24.R

/**
 * A short name for a JID in notifications: the local part of the bare JID, e.g.
 * "ann@host/phone" gives "ann". The server's system-notification addresses show the localized
 * system title, and a JID with no local part shows its domain.
 */
fun String.toDisplayName(context: Context): String {
    val bare = trim().substringBefore('/')
    val localPart = bare.substringBefore('@', missingDelimiterValue = "")
    return when (localPart.lowercase(Locale.US)) {
        "system", "system-notifications", "notifications" -> context.getString(R.string.system_notifications_title)
        "" -> bare
        else -> localPart
    }
}
