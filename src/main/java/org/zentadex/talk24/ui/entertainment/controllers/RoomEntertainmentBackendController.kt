/*
 * Fetches entertainment modules and this room's activity statuses from a command host through XMPP
 * ad-hoc commands. The results go into two state flows passed in by the caller. The refresh
 * methods launch work in the given scope, while the Now variants suspend and do it directly. A
 * blank host or any failed request clears the affected flow.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendModule
import org.zentadex.talk24.ui.entertainment.core.parseEntertainmentBackendModules
import org.zentadex.talk24.ui.entertainment.core.parseEntertainmentBackendStatuses
import org.zentadex.talk24.util.formValues

internal class RoomEntertainmentBackendController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    val statuses: MutableStateFlow<List<EntertainmentBackendActivityStatus>>,
    val modules: MutableStateFlow<List<EntertainmentBackendModule>>
) {

    fun clearModules() {
        modules.value = emptyList()
    }

    fun clearAll() {
        statuses.value = emptyList()
        modules.value = emptyList()
    }

    fun refreshAll(commandHost: String) {
        // With no host, both lists are emptied and no request is sent.
        if (commandHost.isBlank()) {
            clearAll()
            return
        }
        // Runs in sequence in one coroutine, modules first. Each step catches its own errors, so a
        // failed module fetch still lets the status fetch run.
        scope.launch {
            refreshModulesNow(commandHost)
            refreshStatusNow(commandHost)
        }
    }

    fun refreshModules(commandHost: String) {
        if (commandHost.isBlank()) {
            clearModules()
            return
        }
        scope.launch {
            refreshModulesNow(commandHost)
        }
    }

    suspend fun refreshModulesNow(commandHost: String) {
        try {
            val response = xmppManager.executeAdHocCommand(
                jid = commandHost,
                node = "talk24-entertainment/modules"
            )
            // Modules come from the "modules" field of the command's result form.
            modules.value = parseEntertainmentBackendModules(formValues(response, "modules"))
        } catch (t: Throwable) {
            // Any error leaves an empty list rather than the previous modules.
            modules.value = emptyList()
        }
    }

    suspend fun refreshStatusNow(commandHost: String) {
        try {
            val response = xmppManager.executeAdHocCommand(
                jid = commandHost,
                node = "talk24-entertainment/room-status",
                answers = mapOf("room_jid" to listOf(contactJid))
            )
            // Statuses come from the "activities" field of the result form. On error, the list is
            // emptied below.
            statuses.value = parseEntertainmentBackendStatuses(formValues(response, "activities"))
        } catch (t: Throwable) {
            statuses.value = emptyList()
        }
    }
}
