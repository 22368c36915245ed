/*
 * Runs the same four-step profile refresh as the string trigger, but for each Long emission; the
 * number itself is unused.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.flow.FlowCollector

class ProfileRefreshLongCollector(
    private val viewModel: RosterViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.loadMyProfile()
        viewModel.xmppManager.refreshRoomDiscovery(true)
        viewModel.refreshRecommendations()
        viewModel.checkAdminPermissions()
    }
}
