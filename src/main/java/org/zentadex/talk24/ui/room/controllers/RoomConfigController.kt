/*
 * Drives a group chat's configuration through XmppManager. Each public method returns at once when
 * isGroupChat is false, and otherwise launches a coroutine on the given scope. The fetched form is
 * held only through the getRoomConfigForm and setRoomConfigForm callbacks, so fetchConfig must
 * have stored a form before submitConfig does anything. A successful submit or owner change clears
 * that form so it is fetched again. Outcomes reach the UI as status keys such as "ok_config" or
 * "err_config" through setStatus, where null means no message. Owner and avatar changes use ad-hoc
 * commands sent to the target from resolveRoomCommandTarget, not the form.
 */
package org.zentadex.talk24.ui.room.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.util.sanitizeSingleListAnswer

/**
 * Holds all room config-form CRUD: fetching the XEP-0045 configuration
 * form from the server, submitting the answers back, and the room-profile
 * admin ad-hoc commands (set primary owner, set avatar URL).
 *
 * Config state and status codes are reported through setter callbacks.
 */
class RoomConfigController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val isJoinedProvider: () -> Boolean,
    private val getRoomConfigForm: () -> DataForm?,
    private val setRoomConfigForm: (DataForm?) -> Unit,
    private val setStatus: (String?) -> Unit
) {
    private companion object {
        private const val TAG = "RoomConfigController"
    }

    /**
     * Clears any earlier status first, so a stale error is not shown while the fetch runs.
     */
    fun fetchConfig() {
        if (!isGroupChat) return
        scope.launch {
            try {
                setStatus(null)
                Log.d(TAG, "Fetching room config for: $contactJid")
                // Make sure the room is joined before requesting its configuration form;
                // a failed join is only logged and the fetch is still attempted.
                if (!isJoinedProvider()) {
                    try { xmppManager.joinRoom(contactJid) } catch (e: Exception) {
                        Log.w(TAG, "Could not join room before config fetch", e)
                    }
                }
                val form = xmppManager.getRoomConfigurationForm(contactJid)
                // A reply without a form is reported as a permission problem rather than as a
                // generic config error.
                if (form == null) {
                    Log.w(TAG, "Server returned null form for: $contactJid")
                    setStatus("err_forbidden")
                } else {
                    setRoomConfigForm(form)
                    setStatus(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch room config", e)
                // A null message becomes an empty string and ends in "err_config". For example, a
                // message reading "Forbidden - not allowed" lowercases to a match and yields
                // "err_forbidden".
                val info = e.message?.lowercase().orEmpty()
                setStatus(when {
                    "forbidden" in info || "not-allowed" in info -> "err_forbidden"
                    "timeout" in info || "no response" in info -> "err_timeout"
                    else -> "err_config"
                })
                // When no form is cached, this replaces the specific code with "err_config". So
                // "err_forbidden" and "err_timeout" survive a thrown error only if an earlier
                // fetch already stored a form.
                if (getRoomConfigForm() == null) setStatus("err_config")
            }
        }
    }

    /**
     * Answers are keyed by field variable and hold raw string values from the caller. Without a
     * cached form the call does nothing and reports no status.
     */
    fun submitConfig(answers: Map<String, List<String>>) {
        if (!isGroupChat) return
        val currentForm = getRoomConfigForm() ?: return
        scope.launch {
            try {
                val fillableForm = FillableForm(currentForm)
                answers.forEach { (variable, values) ->
                    // An empty presence-broadcast answer is still submitted;
                    // other all-blank answers are skipped.
                    val isPresenceBroadcastClear = variable == "muc#roomconfig_presencebroadcast"
                    // all() is true for an empty list, so an empty answer is skipped just like
                    // ["", " "]. The exception is the presence-broadcast field, which goes through
                    // even with no values.
                    if (!values.all { it.isBlank() } || isPresenceBroadcastClear) {
                        val field = fillableForm.getField(variable)
                        // Variables that the cached form does not contain are silently ignored.
                        if (field != null) {
                            when {
                                // Normalize allow-pm to a value the field accepts.
                                variable == "muc#roomconfig_allowpm" ->
                                    fillableForm.setAnswer(variable, sanitizeAllowPmAnswer(field, values))
                                variable == "muc#roomconfig_presencebroadcast" ->
                                    fillableForm.setAnswer(variable, sanitizePresenceBroadcastAnswer(field, values))
                                // All multi-value field types share one sanitizer, which is given
                                // the field so the values can be checked against it.
                                field.type == FormField.Type.list_multi ||
                                        field.type == FormField.Type.text_multi ||
                                        field.type == FormField.Type.jid_multi ->
                                    fillableForm.setAnswer(variable, sanitizeMultiValueAnswer(field, values))
                                // For example, ["Yes"] or ["1"] gives true. ["0"], ["false"] or an
                                // empty list gives false, because the nullable equals returns
                                // false on null.
                                field.type == FormField.Type.bool ->
                                    // Treat "true", "1" and "yes" as checked.
                                    fillableForm.setAnswer(
                                        variable,
                                        values.firstOrNull().equals("true", ignoreCase = true) ||
                                                values.firstOrNull() == "1" ||
                                                values.firstOrNull().equals("yes", ignoreCase = true)
                                    )
                                field.type == FormField.Type.list_single ->
                                    fillableForm.setAnswer(variable, sanitizeSingleListAnswer(field, values))
                                else ->
                                    fillableForm.setAnswer(variable, values.firstOrNull() ?: "")
                            }
                        }
                    }
                }
                val success = xmppManager.sendRoomConfigurationForm(contactJid, fillableForm)
                setStatus(if (success) "ok_config" else "err_config")
                // The cached form is cleared only on success. After a failure the same form stays
                // available for another submit attempt.
                if (success) setRoomConfigForm(null)
            } catch (e: Exception) {
                Log.e(TAG, "Room config submission failed", e)
                setStatus("err_config")
            }
        }
    }

    /**
     * A blank JID after trimming removes the primary owner. Any other value sets it.
     */
    fun setPrimaryOwner(ownerJid: String) {
        if (!isGroupChat) return
        scope.launch {
            try {
                val target = resolveRoomCommandTarget(contactJid)
                val cleanedJid = ownerJid.trim()
                // The room, service and command host all come from the resolved target. An invalid
                // target stops the call before any command is sent.
                if (!target.isValid) {
                    setStatus("err_config")
                    return@launch
                }
                if (cleanedJid.isBlank()) {
                    xmppManager.executeAdHocCommand(
                        jid = target.commandHost,
                        node = "muc_primary_owner_delete",
                        answers = mapOf(
                            "room" to listOf(target.room),
                            "service" to listOf(target.service)
                        )
                    )
                } else {
                    xmppManager.executeAdHocCommand(
                        jid = target.commandHost,
                        node = "muc_primary_owner_set",
                        answers = mapOf(
                            "room" to listOf(target.room),
                            "service" to listOf(target.service),
                            "jid" to listOf(cleanedJid)
                        )
                    )
                }
                // Success is reported once the command call returns without throwing.
                setStatus("ok_config")
                // Drop the cached form and refresh the directory so the change shows up.
                setRoomConfigForm(null)
                xmppManager.refreshRoomDirectory(contactJid)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set primary owner", e)
                setStatus("err_config")
            }
        }
    }

    /**
     * The URL is trimmed but otherwise sent as given, so a blank value is passed to the server
     * unchanged. Statuses here use the "room_profile" keys, not the config keys.
     */
    fun setRoomAvatarUrl(avatarUrl: String) {
        if (!isGroupChat) return
        scope.launch {
            try {
                val target = resolveRoomCommandTarget(contactJid)
                if (!target.isValid) {
                    setStatus("err_config")
                    return@launch
                }
                xmppManager.executeAdHocCommand(
                    jid = target.commandHost,
                    node = "muc_room_profile_set",
                    answers = mapOf(
                        "room" to listOf(target.room),
                        "service" to listOf(target.service),
                        "avatar_url" to listOf(avatarUrl.trim())
                    )
                )
                setStatus("ok_room_profile")
                // Unlike setPrimaryOwner, this leaves the cached config form in place and only
                // refreshes the room directory.
                xmppManager.refreshRoomDirectory(contactJid)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set room avatar", e)
                setStatus("err_room_profile")
            }
        }
    }
}
