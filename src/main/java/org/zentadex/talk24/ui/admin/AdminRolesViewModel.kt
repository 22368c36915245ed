/*
 * Loads and edits the server's admin role permission entries through XMPP ad-hoc commands, and
 * exposes loading, results and messages as one state flow. Each public action sets the loading
 * flag, clears old messages, and runs its commands in viewModelScope. Success replaces the whole
 * state with a newly parsed permission list. Save and delete send their edit command and then run
 * the permissions listing again, so the list shown is the server's list after the change. On
 * failure the previous permissions stay and the error from userSafeError is shown.
 */
package org.zentadex.talk24.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

class AdminRolesViewModel(private val xmppManager: XmppManager) : ViewModel() {

    /**
     * Only this class writes the state, and it does so from coroutines in viewModelScope. The UI
     * reads it through the read-only state.
     */
    private val _state = MutableStateFlow(AdminRolesUiState())
    val state: StateFlow<AdminRolesUiState> = _state.asStateFlow()

    init {
        // The first load starts when the view model is created, so the screen begins fetching
        // without an explicit call.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing error and successMessage here stops a message from an earlier action from
            // showing during or after this one.
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                successMessage = null
            )

            val result = runCatching {
                val resultForm = xmppManager.executeAdHocCommand(
                    commandHost(),
                    "talk24-store/permissions"
                )
                parseAdminRolePermissions(resultForm)
            }

            // A new AdminRolesUiState is built here instead of a copy, so every field not passed
            // falls back to its constructor default.
            result.onSuccess { permissions ->
                _state.value = AdminRolesUiState(isLoading = false, permissions = permissions)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error)
                )
            }
        }
    }

    fun save(jid: String, role: String, permissions: Set<String>) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                successMessage = null
            )
            val result = runCatching {
                // The host is resolved once and used for both commands, so the edit and the
                // listing that follows go to the same host.
                val host = commandHost()
                xmppManager.executeAdHocCommand(
                    host,
                    "talk24-store/permission-edit",
                    mapOf(
                        "jid" to listOf(jid.trim()),
                        "role" to listOf(role),
                        "permissions" to permissions.toList().sorted()
                    )
                )
                // The list is read again after the edit, so the state shows what the server stored
                // rather than a change made only on the device.
                val resultForm = xmppManager.executeAdHocCommand(
                    host,
                    "talk24-store/permissions"
                )
                parseAdminRolePermissions(resultForm)
            }

            result.onSuccess { permissions ->
                _state.value = AdminRolesUiState(
                    isLoading = false,
                    permissions = permissions,
                    successMessage = "saved"
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error)
                )
            }
        }
    }

    fun delete(jid: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                successMessage = null
            )
            val result = runCatching {
                val host = commandHost()
                xmppManager.executeAdHocCommand(
                    host,
                    "talk24-store/permission-delete",
                    mapOf("jid" to listOf(jid.trim()))
                )
                val resultForm = xmppManager.executeAdHocCommand(
                    host,
                    "talk24-store/permissions"
                )
                parseAdminRolePermissions(resultForm)
            }

            result.onSuccess { permissions ->
                _state.value = AdminRolesUiState(
                    isLoading = false,
                    permissions = permissions,
                    successMessage = "deleted"
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error)
                )
            }
        }
    }

    // Uses the connection's service domain, else the domain part of the signed-in JID.
    private suspend fun commandHost(): String {
        // first() suspends until the signed-in JID flow emits. For "user@host" the result is
        // "host". A null JID, or one without "@", gives an empty string.
        return xmppManager.connection
            ?.xmppServiceDomain
            ?.toString()
            ?: xmppManager.authenticatedUserJid.first().orEmpty().substringAfter("@", "")
    }
}
