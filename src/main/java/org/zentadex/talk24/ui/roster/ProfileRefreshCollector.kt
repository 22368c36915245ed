/*
 * For each emitted string, whose value is ignored, this reloads the own profile, forces room
 * discovery, refreshes recommendations and rechecks admin permissions, in that order.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.flow.FlowCollector

class ProfileRefreshCollector(
    private val viewModel: RosterViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.loadMyProfile()
        viewModel.xmppManager.refreshRoomDiscovery(true)
        viewModel.refreshRecommendations()
        viewModel.checkAdminPermissions()
    }
}
