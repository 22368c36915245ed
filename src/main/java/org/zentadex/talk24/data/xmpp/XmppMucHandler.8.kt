package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.data.SavedRoomDao
import org.zentadex.talk24.model.RoomDirectory

class XmppMucHandler(
    private val savedRoomDao: SavedRoomDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val reportError: (String, Throwable) -> Unit,
    private val joinedRooms: ConcurrentHashMap<EntityBareJid, MultiUserChat>,
    private val occupantFlows: ConcurrentHashMap<String, MutableStateFlow<List<EntityFullJid>>>,
    private val roomDirectoryFlows: ConcurrentHashMap<String, MutableStateFlow<RoomDirectory>>,
) : XmppBaseHandler() {

    suspend fun removeSavedRoom(roomJid: String) {
        // Without an authenticated user nothing is deleted, and no error is raised.
        val userJid = getAuthenticatedUserJid() ?: return
        savedRoomDao.deleteSavedRoom(normalizeRoomJid(roomJid), userJid)
    }

    fun getOccupantsFlow(roomJid: String): Flow<List<EntityFullJid>> {
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        // ConcurrentMap.getOrPut stores at most one flow per room, so concurrent callers share the
        // same flow. Callers get only a read-only view of it.
        return occupantFlows.getOrPut(normalizedRoomJid) { MutableStateFlow(emptyList()) }.asStateFlow()
    }

    fun getRoomDirectoryFlow(roomJid: String): Flow<RoomDirectory> {
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        return roomDirectoryFlows.getOrPut(normalizedRoomJid) { MutableStateFlow(RoomDirectory()) }.asStateFlow()
    }

    suspend fun updateRoomSubject(roomJid: String, subject: String): Boolean = withContext(Dispatchers.IO) {
        if (connection == null) return@withContext false

        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val muc = joinedRooms[JidCreate.entityBareFrom(normalizedRoomJid)] ?: return@withContext false
        // The directory is refreshed only after a successful subject change.
        runCatching { muc.changeSubject(subject) }
            .onFailure { reportError("updateRoomSubject:$normalizedRoomJid", it) }
            .onSuccess { refreshRoomDirectory(normalizedRoomJid) }
            .isSuccess
    }

    suspend fun getRoomConfigurationForm(roomJid: String): DataForm? = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext null
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val entityBareJid = JidCreate.entityBareFrom(normalizedRoomJid)
        // A room that is not joined still gets a MultiUserChat from the manager, so the
        // configuration form can be fetched without joining first.
        val muc = joinedRooms[entityBareJid] ?: MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(entityBareJid)

        // The reply timeout is connection-wide, so it is raised only for this query and always
        // restored in finally, even when the query throws.
        val oldTimeout = conn.replyTimeout
        conn.replyTimeout = 15000L
        try {
            if (muc.isJoined) {
                // Short pause before querying a room that is already joined
                delay(300)
            }
            muc.configurationForm?.dataForm
        } catch (e: Exception) {
            Log.e("XmppMucHandler", "Failed to get room config form for $roomJid", e)
            throw e
        } finally {
            conn.replyTimeout = oldTimeout
        }
    }

    suspend fun sendRoomConfigurationForm(roomJid: String, form: FillableForm): Boolean =
        runMucAction(roomJid, "sendRoomConfigurationForm") { muc, _ ->
            sanitizeRoomConfigurationForm(form)
            logRoomConfigSubmission(roomJid, form)
            muc.sendConfigurationForm(form)
        }

    private fun logRoomConfigSubmission(roomJid: String, form: FillableForm) {
        // If the submit form cannot be built, the log lines are empty and the submission still
        // goes ahead.
        val submitForm = runCatching { form.dataFormToSubmit }.getOrNull()
        val fieldsDebug = submitForm?.fields?.joinToString("; ") { field ->
            "${field.fieldName}:${field.type}:${field.valuesAsString.joinToString(",")}"
        }.orEmpty()
        val xmlDebug = submitForm?.toXML()?.toString().orEmpty()
        // Redaction happens before the 12000-character cut, so truncation cannot leave a partial
        // secret unredacted.
        val message = "room_config_submit room=$roomJid fields=${redactRoomConfigDebug(fieldsDebug)} xml=${redactRoomConfigDebug(xmlDebug).take(12000)}"
        Log.d("Talk24XmlDebug", message)
    }

    /**
     * (?is) makes matching case-insensitive and lets dot cross newlines. The first pattern covers
     * the XML form, from the secret field to its first value element. The second covers the
     * "name:type:values" list, up to the next ";" or the end.
     */
    private fun redactRoomConfigDebug(value: String): String =
        value
            .replace(Regex("""(?is)(muc#roomconfig_roomsecret.*?<value>).*?(</value>)"""), "$1[redacted]$2")
            .replace(Regex("""(?is)(roomsecret.*?:).*?(;|$)"""), "$1[redacted]$2")

    private fun sanitizeRoomConfigurationForm(form: FillableForm) {
        sanitizeSingleRoomConfigValue(form, "muc#roomconfig_allowpm", listOf("anyone", "participants", "moderators", "none"), "anyone", mapOf(
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone",
            "participant" to "participants",
            "occupant" to "participants",
            "occupants" to "participants",
            "member" to "participants",
            "members" to "participants",
            "moderator" to "moderators",
            "admin" to "moderators",
            "admins" to "moderators",
            "nobody" to "none",
            "no one" to "none",
            "false" to "none",
            "no" to "none",
            "0" to "none"
        ))
        // This field uses "nobody" rather than "none" and has no participants option, so the
        // participant aliases map to "anyone".
        sanitizeSingleRoomConfigValue(form, "allow_private_messages_from_visitors", listOf("anyone", "moderators", "nobody"), "anyone", mapOf(
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone",
            "participants" to "anyone",
            "participant" to "anyone",
            "occupants" to "anyone",
            "members" to "anyone",
            "moderator" to "moderators",
            "admins" to "moderators",
            "admin" to "moderators",
            "none" to "nobody",
            "no one" to "nobody",
            "false" to "nobody",
            "no" to "nobody",
            "0" to "nobody"
        ))
        sanitizeSingleRoomConfigValue(form, "muc#roomconfig_whois", listOf("moderators", "anyone"), "moderators", mapOf(
            "moderator" to "moderators",
            "admins" to "moderators",
            "admin" to "moderators",
            "owners" to "moderators",
            "owner" to "moderators",
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone"
        ))
        sanitizeMultiRoomConfigValue(form, "muc#roomconfig_presencebroadcast", listOf("moderator", "participant", "visitor"), listOf("moderator", "participant", "visitor"), mapOf(
            "moderators" to "moderator",
            "participants" to "participant",
            "visitors" to "visitor"
        ))
    }

    private fun sanitizeSingleRoomConfigValue(
        form: FillableForm,
        fieldName: String,
        allowedValues: List<String>,
        defaultValue: String,
        aliases: Map<String, String>,
    ) {
        val field = form.getField(fieldName) ?: return
        // For example, " Everyone " becomes "everyone", the alias maps it to "anyone", and that is
        // allowed. A missing or unknown value falls back to defaultValue.
        val value = field.firstValue?.trim()?.lowercase().orEmpty()
        val normalized = aliases[value] ?: value
        val safeValue = normalized.takeIf { it in allowedValues } ?: defaultValue
        // A failed setAnswer is only logged, so the form is still sent with its original value.
        runCatching { form.setAnswer(fieldName, safeValue) }
            .onFailure { Log.w("XmppMucHandler", "Failed to sanitize room config field $fieldName", it) }
    }

    private companion object
}
