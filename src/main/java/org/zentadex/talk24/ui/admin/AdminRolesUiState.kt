package org.zentadex.talk24.ui.admin

/**
 * The defaults describe the first load: loading, with no entries and no messages.
 */
data class AdminRolesUiState(
    val loading: Boolean = true,
    val entries: List<PlatformAdminPermission> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
)
