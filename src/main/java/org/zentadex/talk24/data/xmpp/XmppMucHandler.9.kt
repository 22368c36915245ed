package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.util.toUsername

class XmppMucHandler(
    private val normalizeRoomJid: (String) -> String,
    private val normalizeUserJid: (String) -> String,
    private val joinedRooms: ConcurrentHashMap<EntityBareJid, MultiUserChat>
) : XmppBaseHandler() {

    private companion object

    /**
     * Cleans a multi-value room config field. Values are split on newlines, trimmed, lowercased,
     * mapped through aliases, kept only if allowed, then deduplicated. With aliases
     * {"mod"→"moderator"}, "Mod\n participant \nmod" gives [moderator, participant].
     */
    private fun sanitizeMultiRoomConfigValue(
        form: FillableForm,
        fieldName: String,
        allowedValues: List<String>,
        defaultValues: List<String>,
        aliases: Map<String, String>
    ) {
        // An absent field is left absent; defaults are only applied to a field the form already
        // has.
        val field = form.getField(fieldName) ?: return

        val rawValues = field.getValuesAsString()
            .flatMap { value -> value.split('\n') }
            .map { value -> value.trim().lowercase(Locale.ROOT) }
            .map { value -> aliases[value] ?: value }
            .filter { value -> value in allowedValues }
            .distinct()

        // Nothing usable left in the field: fall back to the defaults.
        val safeValues = rawValues.ifEmpty { defaultValues }

        // A rejected answer is logged and swallowed, so the field keeps whatever value it had
        // before.
        try {
            form.setAnswer(fieldName, safeValues)
        } catch (error: Throwable) {
            Log.w("XmppMucHandler", "Failed to sanitize room config field $fieldName", error)
        }
    }

    suspend fun kickParticipant(
        roomJid: String,
        nickname: String,
        reason: String? = null
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "kickParticipant",
        action = { muc, _ ->
            muc.kickParticipant(Resourcepart.from(nickname), reason?.trim().orEmpty())
        }
    )

    suspend fun banParticipant(
        roomJid: String,
        bareJid: String,
        reason: String? = null
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "banParticipant",
        action = { muc, _ ->
            muc.banUser(JidCreate.entityBareFrom(normalizeUserJid(bareJid)), reason?.trim().orEmpty())
        }
    )

    /**
     * Revoking membership sets the affiliation to none, which also clears an outcast (banned)
     * affiliation.
     */
    suspend fun unbanParticipant(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "unbanParticipant",
        action = { muc, _ ->
            muc.revokeMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantMembership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantMembership",
        action = { muc, _ ->
            muc.grantMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeMembership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeMembership",
        action = { muc, _ ->
            muc.revokeMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantAdmin(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantAdmin",
        action = { muc, _ ->
            muc.grantAdmin(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeAdmin(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeAdmin",
        action = { muc, _ ->
            muc.revokeAdmin(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantOwnership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantOwnership",
        action = { muc, _ ->
            muc.grantOwnership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeOwnership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeOwnership",
        action = { muc, _ ->
            muc.revokeOwnership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun muteParticipant(
        roomJid: String,
        nickname: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "muteParticipant",
        action = { muc, _ ->
            muc.revokeVoice(Resourcepart.from(nickname))
        }
    )

    suspend fun unmuteParticipant(
        roomJid: String,
        nickname: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "unmuteParticipant",
        action = { muc, _ ->
            muc.grantVoice(Resourcepart.from(nickname))
        }
    )

    suspend fun getRoomDetails(roomJid: String): DiscoveredRoom? {
        // No connection yields null without touching the network.
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext null
            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)

            runCatching {
                val info = discoveryManager.discoverInfo(JidCreate.from(roomJid))
                // The room's first identity name is used, else a name derived from the JID. Any
                // failure returns null.
                val name = info.identities.firstOrNull()?.name ?: roomJid.toUsername()
                DiscoveredRoom(roomJid, name)
            }.getOrNull()
        }
    }

    suspend fun getRoomOccupantsCount(roomJid: String): Int {
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext 0
            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)

            runCatching {
                // Any discovery failure reports 0, indistinguishable from an empty room.
                discoveryManager.discoverItems(JidCreate.from(roomJid)).items.size
            }.getOrDefault(0)
        }
    }

    suspend fun getRoomOccupantList(roomJid: String): List<String> {
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext emptyList()
            val normalizedRoomJid = normalizeRoomJid(roomJid)

            // An unparsable room JID or a room not in joinedRooms yields an empty list here, which
            // sends the lookup to service discovery below.
            val localOccupants = runCatching { JidCreate.entityBareFrom(normalizedRoomJid) }
                .getOrNull()
                ?.let { joinedRooms[it] }
                ?.occupants
                ?.mapNotNull { occupant ->
                    occupant.resourceOrEmpty.toString().takeIf { it.isNotBlank() }
                }
                .orEmpty()

            // Locally known occupants win. Service discovery is queried only when this client has
            // no non-blank nicknames for the room.
            if (localOccupants.isNotEmpty()) {
                return@withContext localOccupants.distinct()
            }

            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)
            runCatching {
                // Items without a name fall back to their JID resource, which may be empty.
                discoveryManager.discoverItems(JidCreate.from(normalizedRoomJid)).items.map { item ->
                    item.name ?: item.entityID.resourceOrEmpty.toString()
                }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * The room is gone afterwards, so no refresh is requested. It is removed from joinedRooms only
     * if destroy did not throw.
     */
    suspend fun destroyRoom(roomJid: String, reason: String? = null): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "destroyRoom",
        refreshAfterSuccess = false,
        action = { muc, _ ->
            muc.destroy(reason, null)
            joinedRooms.remove(JidCreate.entityBareFrom(normalizeRoomJid(roomJid)))
        }
    )

    suspend fun changeNickname(roomJid: String, newNickname: String): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "changeNickname",
        action = { muc, _ ->
            muc.changeNickname(Resourcepart.from(newNickname))
        }
    )

    suspend fun inviteToRoom(
        roomJid: String,
        userJid: String,
        reason: String? = null
    ): Boolean = runMucAction(roomJid, "inviteToRoom", false) { muc, _ ->
        val invitee = JidCreate.entityBareFrom(normalizeUserJid(userJid))
        val safeReason = reason?.trim().orEmpty()

        muc.invite(invitee, safeReason)
        // The fallback is sent in addition to the mediated invite, and only after the invite call
        // returned without throwing.
        sendRoomInvitationFallback(invitee.toString(), normalizeRoomJid(roomJid), safeReason)
    }

}
