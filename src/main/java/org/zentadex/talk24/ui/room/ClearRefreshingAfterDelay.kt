/*
 * Suspends for one second, then clears a shared Compose refreshing flag.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ClearRefreshingAfterDelay(
    private val isRefreshing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this wait, the flag stays true.
        delay(1000L)
        isRefreshing.value = false
    }
}
