/*
 * Manages per-device bans for a group chat room by sending ad hoc commands through XmppManager to
 * whatever host commandHostProvider returns, launching each request in the given scope. The list
 * refreshes turn the returned form's field values into rows and publish them to the shared
 * recentVisitors and deviceBans flows. Add and remove calls report a status key through setStatus.
 * On success they re-fetch the ban list, and a direct banDevice call also re-fetches the visitor
 * list, so the flows follow the server. Every public method returns without sending anything when
 * the room is not a group chat.
 */
package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.model.RoomParticipant

/**
 * commandHostProvider is read again for each request, so the command target can change between
 * calls without building a new controller.
 */
internal class RoomDeviceGuardController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val commandHostProvider: () -> String,
    private val setStatus: (String) -> Unit,
    private val recentVisitors: MutableStateFlow<List<RecentRoomVisitorUi>>,
    private val deviceBans: MutableStateFlow<List<RoomDeviceBanUi>>,
) {
    fun refreshRecentVisitors() {
        if (!isGroupChat) return

        scope.launch {
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = commandHostProvider(),
                    node = "talk24-room-visitors/list",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "limit" to listOf("50"),
                    ),
                )

                // A null form, a missing field or a field with no values all become an empty list.
                // Lines the parser returns null for are dropped by mapNotNull instead of failing
                // the whole refresh.
                form?.fields
                    ?.find { it.fieldName == "visitors" }
                    ?.values
                    ?.map { it.toString() }
                    .orEmpty()
                    .mapNotNull(::parseRecentVisitorLine)
            }.onSuccess { visitors ->
                recentVisitors.value = visitors
            }.onFailure {
                // A failed refresh clears the flow instead of keeping the previous list.
                recentVisitors.value = emptyList()
            }
        }
    }

    fun refreshDeviceBans() {
        if (!isGroupChat) return

        scope.launch {
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = commandHostProvider(),
                    node = "talk24-room-device-ban/list",
                    answers = mapOf("room_jid" to listOf(contactJid)),
                )

                form?.fields
                    ?.find { it.fieldName == "bans" }
                    ?.values
                    ?.map { it.toString() }
                    .orEmpty()
                    .mapNotNull(::parseRoomDeviceBanLine)
            }.onSuccess { bans ->
                deviceBans.value = bans
            }.onFailure {
                deviceBans.value = emptyList()
            }
        }
    }

    fun banParticipantDevice(participant: RoomParticipant) {
        if (!isGroupChat) return

        // An empty result means the participant's resource holds no recognisable device id, so no
        // command is sent.
        val deviceId = deviceIdFromFullJid(participant.fullJid)
        if (deviceId.isBlank()) {
            setStatus("err_device_ban")
            return
        }
        // This path skips the visitor refresh that the public banDevice requests.
        banDevice(
            deviceId = deviceId,
            targetJid = participant.bareJid.orEmpty(),
            targetNick = participant.nickname,
            refreshVisitors = false,
        )
    }

    fun banDevice(
        deviceId: String,
        targetJid: String = "",
        targetNick: String = "",
    ) {
        // The blank check comes before launching, so an invalid id only sets the error status and
        // sends no request.
        if (!isGroupChat || deviceId.isBlank()) {
            setStatus("err_device_ban")
            return
        }

        banDevice(
            deviceId = deviceId,
            targetJid = targetJid,
            targetNick = targetNick,
            refreshVisitors = true,
        )
    }

    /**
     * Shared request behind both ban entry points; the reason answer is always an empty string.
     */
    private fun banDevice(
        deviceId: String,
        targetJid: String,
        targetNick: String,
        refreshVisitors: Boolean,
    ) {
        scope.launch {
            runCatching {
                xmppManager.executeAdHocCommand(
                    jid = commandHostProvider(),
                    node = "talk24-room-device-ban/add",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "device_id" to listOf(deviceId),
                        "target_jid" to listOf(targetJid),
                        "target_nick" to listOf(targetNick),
                        "reason" to listOf(""),
                    ),
                )
            }.onSuccess {
                setStatus("ok_device_ban")
                // The refreshes run only after the command returns without throwing. Each one
                // launches its own coroutine, so this coroutine does not wait for them.
                if (refreshVisitors) {
                    refreshRecentVisitors()
                }
                refreshDeviceBans()
            }.onFailure {
                setStatus("err_device_ban")
            }
        }
    }

    fun removeDeviceBan(deviceId: String) {
        // Unlike banDevice, invalid input here returns without setting any status.
        if (!isGroupChat || deviceId.isBlank()) return

        scope.launch {
            runCatching {
                xmppManager.executeAdHocCommand(
                    jid = commandHostProvider(),
                    node = "talk24-room-device-ban/remove",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "device_id" to listOf(deviceId),
                    ),
                )
            }.onSuccess {
                setStatus("ok_unban")
                refreshDeviceBans()
            }.onFailure {
                setStatus("err_unban")
            }
        }
    }
}
