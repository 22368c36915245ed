/*
 * Copies each settings value emitted by a flow into the manager's current-settings state.
 */
package org.zentadex.talk24.data

internal class SettingsCollector(
    private val manager: XmppManager
) : kotlinx.coroutines.flow.FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        manager._currentSettings.value = value
    }
}
