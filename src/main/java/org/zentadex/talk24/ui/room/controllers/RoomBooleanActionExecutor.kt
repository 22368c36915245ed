/*
 * Runs a suspending yes-or-no action in the given coroutine scope and reports the matching ok or
 * error status text through the callback.
 */
package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RoomBooleanActionExecutor(
    private val scope: CoroutineScope,
    private val setStatus: (String) -> Unit
) {
    fun execute(
        okStatus: String,
        errorStatus: String,
        action: suspend () -> Boolean
    ) {
        scope.launch {
            setStatus(if (action()) okStatus else errorStatus)
        }
    }
}
