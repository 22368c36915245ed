/*
 * Opens a menu by writing true into the MutableState it was given.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
