/*
 * Holds one roster contact's JID, name, presence type and mode, status text, presence-visibility
 * flag and optional avatar bytes as an immutable value. Equality and hashing are written by hand
 * and kept in step, so that contacts with equal fields, avatar included, compare equal and hash
 * alike.
 */
package org.zentadex.talk24.model

import org.jivesoftware.smack.packet.Presence
import org.jxmpp.jid.BareJid

data class Contact(
    val jid: BareJid,
    val name: String?,
    val presenceType: Presence.Type = Presence.Type.unavailable,
    val presenceMode: Presence.Mode? = null,
    val statusText: String? = null,
    val canSeePresence: Boolean = false,
    val avatar: ByteArray? = null
) {
    // Avatar bytes are compared by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Contact
        if (jid != other.jid) return false
        if (name != other.name) return false
        if (presenceType != other.presenceType) return false
        if (presenceMode != other.presenceMode) return false
        if (statusText != other.statusText) return false
        if (canSeePresence != other.canSeePresence) return false
        // Two null avatars match, one null against one non-null differs, and otherwise the bytes
        // are compared with contentEquals.
        if (avatar != null) {
            if (other.avatar == null) return false
            if (!avatar.contentEquals(other.avatar)) return false
        } else if (other.avatar != null) return false
        return true
    }

    override fun hashCode(): Int {
        // Mixes each field in with the usual 31 multiplier, and nulls add 0. The avatar uses
        // contentHashCode so the result agrees with equals.
        var result = jid.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + presenceType.hashCode()
        result = 31 * result + (presenceMode?.hashCode() ?: 0)
        result = 31 * result + (statusText?.hashCode() ?: 0)
        result = 31 * result + canSeePresence.hashCode()
        result = 31 * result + (avatar?.contentHashCode() ?: 0)
        return result
    }
}
