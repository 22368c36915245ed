/*
 * Decides whether the room audit feature is offered. It first checks locally that this is a group
 * chat whose session user is owner and matches the directory's primary owner. It then probes the
 * audit ad-hoc command on the command host. The outcome goes into the shared available flow, and
 * setChecking brackets only the remote probe.
 */
package org.zentadex.talk24.ui.room.controllers

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RoomDirectory

internal class RoomAuditAvailabilityController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val roomDirectory: StateFlow<RoomDirectory>,
    private val commandTargetProvider: () -> RoomCommandTarget,
    private val available: MutableStateFlow<Boolean>,
    private val setChecking: (Boolean) -> Unit,
) {
    fun refresh() {
        val directory = roomDirectory.value
        val sessionAffiliation = directory.currentUserAffiliation
        // The resource part is dropped and case is folded, so "Alice@Host/phone" compares equal to
        // "alice@host".
        val primaryOwner = directory.primaryOwnerJid
            ?.substringBefore("/")
            ?.trim()
            ?.lowercase(Locale.US)
            .orEmpty()
        val ownerJid = xmppManager.getOwnerJid().substringBefore("/").trim().lowercase(Locale.US)
        val eligible = isGroupChat &&
            sessionAffiliation == "owner" &&
            primaryOwner.isNotBlank() &&
            primaryOwner == ownerJid
        // Ineligible users get false at once, with no network call and no change to the checking
        // state.
        if (!eligible) {
            available.value = false
            return
        }
        scope.launch {
            setChecking(true)
            // Any exception, including the require failing for an invalid target, is recorded as
            // failure rather than escaping the coroutine.
            val result = runCatching {
                val target = commandTargetProvider()
                require(target.isValid)
                // The query is minimal, with an empty search and a limit of 1. Only whether the
                // call succeeds matters, and the returned data is discarded.
                xmppManager.executeAdHocCommand(
                    jid = target.commandHost,
                    node = "talk24-room-audit/list",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "query" to listOf(""),
                        "limit" to listOf("1")
                    )
                )
            }
            available.value = result.isSuccess
            setChecking(false)
        }
    }
}
