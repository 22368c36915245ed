/*
 * Wraps ChatViewModel.refreshRoomDeviceBans as a no-argument function value for use as a callback.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.ui.chat.ChatViewModel

private class RefreshRoomDeviceBans(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshRoomDeviceBans()
    }
}
