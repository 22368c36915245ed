/*
 * Closes a menu by writing false into the MutableState it was given.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.runtime.MutableState

internal class HideMenuAction(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
