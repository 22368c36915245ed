/*
 * Copies the default room nickname and interface language from each emitted settings value onto
 * the roster view model.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.AppSettings

class AppSettingsCollector(
    private val viewModel: RosterViewModel
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel.defaultMucNickname = value.defaultMucNickname
        viewModel.uiLanguage = value.uiLanguage
    }
}
