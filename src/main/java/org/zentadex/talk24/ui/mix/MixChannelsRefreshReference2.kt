/*
 * Wraps a view model as a no-argument function; each invoke calls refresh.
 */
package org.zentadex.talk24.ui.mix

private class MixChannelsRefreshReference2(
    private val receiver: MixChannelsViewModel
) : () -> Unit {
    public override fun invoke() {
        receiver.refresh()
    }
}
