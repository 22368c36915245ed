/*
 * Returns the lowercased second dot-separated part of a full JID's resource when the resource has
 * at least five parts, the first is t24a and the second has 16 characters; otherwise it returns an
 * empty string.
 */
package org.zentadex.talk24.ui.room.controllers

import java.util.Locale

internal fun deviceIdFromFullJid(fullJid: String): String {
    val route = fullJid
        .substringAfter("/", missingDelimiterValue = "")
        .split(".")
    // Example: resource t24a.ABCDEF0123456789.a.b.c gives abcdef0123456789. A bare JID has no
    // resource, splits to one part and gives an empty string.
    return if (route.size >= 5 && route[0] == "t24a" && route[1].length == 16) {
        route[1].lowercase(Locale.US)
    } else {
        ""
    }
}
