/*
 * Holds one observable flag for whether a private call is active, written through
 * setPrivateCallActive and read by collecting privateCallActive.
 */
package org.zentadex.talk24.ui.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Talk24AudioSessionCoordinator {
    private val _privateCallActive = MutableStateFlow(false)
    val privateCallActive: StateFlow<Boolean> = _privateCallActive.asStateFlow()

    fun setPrivateCallActive(active: Boolean) {
        _privateCallActive.value = active
    }
}
