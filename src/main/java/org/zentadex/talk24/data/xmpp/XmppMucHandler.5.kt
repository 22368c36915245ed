package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.RoomAffiliate
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.util.XmppExtensions

class XmppMucHandler : XmppBaseHandler() {

    /**
     * Supplies contact info by bare JID, used as the presence fallback for occupants whose room
     * presence is missing.
     */
    private val getContactInfo: (String) -> Contact

    /** Joined MultiUserChat instances, keyed by room bare JID. */
    val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()

    private companion object {
        /** Room size below which the members list is queried even without an elevated role. */
        private const val AFFILIATION_QUERY_MAX_PARTICIPANTS = 100
    }

    // ── Room Directory ─────────────────────────────────────────────────────────

    private suspend fun buildRoomDirectory(roomJid: String): RoomDirectory = withContext(Dispatchers.IO) {
        // Without a connection the directory is empty rather than an error.
        val conn = getConnection() ?: return@withContext RoomDirectory()
        val entityJid = JidCreate.entityBareFrom(roomJid)

        // Use the joined room instance if there is one, otherwise a fresh handle.
        val muc = joinedRooms[entityJid]
            ?: MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(entityJid)

        // Full disco#info of the room (identity + data form).
        val disco = ServiceDiscoveryManager.getInstanceFor(conn)
        // If disco#info fails the whole build stops with an empty directory, so no occupant or
        // affiliation data is returned either.
        val discoverInfo = runCatching { disco.discoverInfo(entityJid) }.getOrNull()
            ?: run {
                Log.w("XmppMucHandler", "Room $roomJid not found via Disco, skipping directory build")
                return@withContext RoomDirectory()
            }

        // Occupants + their presences
        val occupants = runCatching { muc.occupants }.getOrDefault(emptyList())
        // Occupants whose lookup fails are dropped. Presence falls back from room presence to
        // contact data to "available". The list is sorted by nickname, case-insensitively.
        val participants = occupants.mapNotNull { occJid ->
            val occ = runCatching { muc.getOccupant(occJid) }.getOrNull() ?: return@mapNotNull null
            val occPresence = runCatching { muc.getOccupantPresence(occJid) }.getOrNull()
            // Null when the room hides the occupant's real JID. Then no contact lookup happens and
            // affiliates below are keyed by full JID.
            val occBareJid = occ.jid?.asBareJid()?.toString()
            val contact = occBareJid?.let { getContactInfo(it) }
            RoomParticipant(
                nickname = occ.nick?.toString() ?: "",
                fullJid = occJid.toString(),
                bareJid = occBareJid,
                role = occ.role?.toString() ?: "",
                affiliation = occ.affiliation?.toString() ?: "",
                presenceType = occPresence?.type?.toString() ?: contact?.presenceType?.toString() ?: "available",
                presenceMode = occPresence?.mode?.toString() ?: contact?.presenceMode?.toString(),
                statusText = occPresence?.status ?: contact?.statusText,
                hats = XmppExtensions.parseHats(occPresence),
            )
        }.sortedBy { it.nickname.lowercase() }

        // My affiliation and role — determined from the room-side occupant entry.
        val myNick = muc.nickname
        // Our own entry is found via room JID plus nickname. With no nickname, affiliation and
        // role stay "", so nothing counts as elevated.
        val ownOccupant = if (myNick != null) {
            val fullJid = JidCreate.entityFullFrom(entityJid, myNick)
            runCatching { muc.getOccupant(fullJid) }.getOrNull()
        } else null

        val myAffiliation = ownOccupant?.affiliation?.toString() ?: ""
        val myRole = ownOccupant?.role?.toString() ?: ""

        var owners = mutableListOf<RoomAffiliate>()
        var admins = mutableListOf<RoomAffiliate>()
        var members = mutableListOf<RoomAffiliate>()
        var outcasts = mutableListOf<RoomAffiliate>()

        // When the room is not joined, all four affiliation lists stay empty.
        if (muc.isJoined) {
            val isElevated = myAffiliation == "owner" || myAffiliation == "admin"

            // Always start with participant-derived affiliates (covers owner/admin/member from presences).
            val ownersInRoom = participants.filter { it.affiliation == "owner" }
            val adminsInRoom = participants.filter { it.affiliation == "admin" }
            val membersInRoom = participants.filter { it.affiliation == "member" }
            // Presence-derived entries go first. Server lists are appended after them, and
            // duplicates are removed at the end, case-insensitively by JID.
            owners.addAll(ownersInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })
            admins.addAll(adminsInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })
            members.addAll(membersInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })

            // Try full affiliation queries; on failure the presence-derived data is kept.
            try {
                val ownerList = mutableListOf<RoomAffiliate>()
                for (jid in muc.owners) {
                    // A null JID becomes "", so all such entries collapse into one after
                    // deduplication.
                    ownerList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                }
                owners.addAll(ownerList)
            } catch (_: Throwable) { /* keep presence-derived fallback */ }
            try {
                val adminList = mutableListOf<RoomAffiliate>()
                for (jid in muc.admins) {
                    adminList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                }
                admins.addAll(adminList)
            } catch (_: Throwable) { /* keep presence-derived fallback */ }
            // Only query members on elevated roles or for rooms with fewer than
            // AFFILIATION_QUERY_MAX_PARTICIPANTS participants. Otherwise we rely on
            // the presence-derived list.
            if (isElevated || participants.size < AFFILIATION_QUERY_MAX_PARTICIPANTS) {
                try {
                    val memberList = mutableListOf<RoomAffiliate>()
                    for (jid in muc.members) {
                        memberList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                    }
                    members.addAll(memberList)
                } catch (_: Throwable) { /* keep presence-derived fallback */ }
            }

            // Outcasts are only fetched for elevated roles.
            if (isElevated) {
                try {
                    val outcastList = mutableListOf<RoomAffiliate>()
                    for (jid in muc.outcasts) {
                        outcastList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                    }
                    outcasts.addAll(outcastList)
                } catch (_: Throwable) { /* outcasts stay empty */ }
            }
        }

        // With no data form, allowpm defaults to "anyone" and the name falls back to the first
        // disco identity.
        val dataForm = DataForm.from(discoverInfo)
        val allowpm = dataForm?.getField("muc#roomconfig_allowpm")?.firstValue ?: "anyone"
        val roomName = dataForm?.getField("muc#roomconfig_roomname")?.firstValue
            ?: discoverInfo.identities.firstOrNull()?.name
        val description = dataForm?.getField("muc#roomconfig_roomdesc")?.firstValue
        val language = dataForm?.getField("muc#roomconfig_lang")?.firstValue

        // The fetched avatar URL is also pushed to the room avatar cache before the directory is
        // returned.
        val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(roomJid))
        updateRoomAvatarUrl(roomJid, avatarUrl)

        // Blank or whitespace-only text fields become null. ownerJid is taken from the list before
        // deduplication, so a presence-derived owner wins. Visitors and participants partition the
        // occupants by role.
        RoomDirectory(
            roomName = roomName?.trim()?.takeIf { it.isNotBlank() },
            description = description?.trim()?.takeIf { it.isNotBlank() },
            language = language?.trim()?.takeIf { it.isNotBlank() },
            subject = runCatching { muc.subject }.getOrNull(),
            owners = owners.distinctBy { it.jid.lowercase() },
            admins = admins.distinctBy { it.jid.lowercase() },
            members = members.distinctBy { it.jid.lowercase() },
            outcasts = outcasts,
            visitors = participants.filter { it.role == "visitor" },
            participants = participants.filter { it.role != "visitor" },
            myAffiliation = myAffiliation,
            myRole = myRole,
            ownerJid = owners.firstOrNull()?.jid,
            avatarUrl = avatarUrl,
            allowpm = allowpm,
        )
    }

}
