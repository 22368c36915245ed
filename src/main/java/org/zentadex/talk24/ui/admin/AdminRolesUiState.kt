/*
 * Screen state starts loading, with no permissions, error or success message.
 */
package org.zentadex.talk24.ui.admin

data class AdminRolesUiState(
    val isLoading: Boolean = true,
    val permissions: List<PlatformAdminPermission> = emptyList(),
    val error: String? = null,
    val successMessage: String? = null,
)
