/*
 * Equality key holding only the Contact fields that matter to last-seen lookups.
 */
package org.zentadex.talk24.ui.chat.controllers

import org.jivesoftware.smack.packet.Presence

internal data class LastSeenPresenceKey(
    val presenceType: Presence.Type?,
    val presenceMode: Presence.Mode?,
    val canSeePresence: Boolean
)
