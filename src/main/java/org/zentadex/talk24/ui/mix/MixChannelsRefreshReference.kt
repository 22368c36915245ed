/*
 * Wraps a view model as a no-argument function that calls refresh.
 */
package org.zentadex.talk24.ui.mix

private class MixChannelsRefreshReference(
    private val receiver: MixChannelsViewModel
) : () -> Unit {
    public override fun invoke() {
        receiver.refresh();
    }
}
