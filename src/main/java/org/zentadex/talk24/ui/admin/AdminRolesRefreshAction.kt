/*
 * Callable that asks the view model to refresh when invoked.
 */
package org.zentadex.talk24.ui.admin

private class AdminRolesRefreshAction(
    private val viewModel: AdminRolesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
