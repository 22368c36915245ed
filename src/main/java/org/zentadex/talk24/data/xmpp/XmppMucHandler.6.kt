package org.zentadex.talk24.data.xmpp

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jxmpp.jid.impl.JidCreate

class XmppMucHandler : XmppBaseHandler() {

    private val _roomAvatarUrls = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Strips the resource and lowercases, so "Room@Conf/nick" and "room@conf" share one key.
     */
    private val normalizeRoomJid: (String) -> String = { jid ->
        jid.substringBefore("/").trim().lowercase()
    }

    private companion object

    private fun fetchRoomProfileAvatarUrl(target: RoomService): String {
        val connection = connection ?: return ""
        if (target.room.isBlank() || target.service.isBlank() || target.commandHost.isBlank()) return ""
        // Any failure is logged and yields "". The caller then drops any cached URL for the room,
        // so a failed fetch clears the room's avatar.
        return runCatching {
            val manager = AdHocCommandManager.getAddHocCommandsManager(connection)
            val command = manager.getRemoteCommand(
                JidCreate.from(target.commandHost),
                "muc_room_profile_get"
            )
            command.execute()
            // The first execute() only returns the form to fill. Without a form there is nothing
            // to submit, so no avatar is returned.
            val form = command.form ?: return ""
            val fillable = FillableForm(form)
            if (fillable.getField("room") != null) fillable.setAnswer("room", target.room)
            if (fillable.getField("service") != null) fillable.setAnswer("service", target.service)
            // Some servers expect a multi-stage command; fall back to "next" if "complete" is rejected.
            try {
                command.complete(fillable)
            } catch (e: Exception) {
                command.next(fillable)
            }
            // The avatar is read from the form returned after submission. If there is no
            // avatar_url field, the result is "".
            command.form?.getField("avatar_url")?.firstValue.orEmpty()
        }.onFailure {
            Log.d("XmppMucHandler", "Room profile avatar unavailable for ${target.roomJid}: ${it.message}")
        }.getOrDefault("")
    }

    fun refreshRoomAvatar(roomJid: String) {
        val key = normalizeRoomJid(roomJid)
        scope.launch(Dispatchers.IO) {
            val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(key))
            updateRoomAvatarUrl(key, avatarUrl)
        }
    }

    fun refreshRoomAvatars(roomJids: Collection<String>) {
        // Only bare room JIDs containing "@" are kept, each once. At most 80 are fetched per call,
        // one after another in a single coroutine.
        val keys = roomJids
            .map(normalizeRoomJid)
            .filter { it.contains("@") }
            .distinct()
            .take(80)
        if (keys.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            keys.forEach { key ->
                val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(key))
                updateRoomAvatarUrl(key, avatarUrl)
            }
        }
    }

    private fun updateRoomAvatarUrl(roomJid: String, avatarUrl: String) {
        val key = normalizeRoomJid(roomJid)
        val normalizedAvatar = avatarUrl.trim()
        val current = _roomAvatarUrls.value
        // A blank URL is never stored; it removes the key instead. An unchanged value skips the
        // write.
        if (current[key] == normalizedAvatar) return
        _roomAvatarUrls.value = if (normalizedAvatar.isBlank()) {
            current - key
        } else {
            current + (key to normalizedAvatar)
        }
    }
}
