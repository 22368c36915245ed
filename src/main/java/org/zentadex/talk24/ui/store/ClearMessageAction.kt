/*
 * Click handler that asks the store view model to clear its message.
 */
package org.zentadex.talk24.ui.store

internal class ClearMessageAction(
    private val viewModel: StoreViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }

}
