/*
 * Click handler that asks the store view model to refresh.
 */
package org.zentadex.talk24.ui.store

internal class RefreshStoreAction(
    private val viewModel: StoreViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }

}
