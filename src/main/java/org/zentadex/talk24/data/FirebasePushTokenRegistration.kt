/*
 * Reads one settings snapshot, then registers the push token through PushTokenRegistrar.
 */
package org.zentadex.talk24.data

import kotlinx.coroutines.flow.first

internal suspend fun registerFirebasePushToken(manager: XmppManager, token: String?) {
    val settings = manager.settingsRepository.settingsFlow.first()
    PushTokenRegistrar.registerToken(
        context = manager.context,
        token = token!!,
        settings = settings,
        httpClient = manager.httpClient,
    )
}
