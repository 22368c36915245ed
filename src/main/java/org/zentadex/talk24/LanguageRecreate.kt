package org.zentadex.talk24

import org.zentadex.talk24.data.AppSettings

/**
 * Recreates the activity when the configured locale differs from the UI language setting.
 */
internal fun MainActivity.recreateIfLanguageChanged(appSettings: AppSettings) {
    // Compares only the primary locale's language, so region differences never trigger recreation.
    if (resources.configuration.locales[0].language != appSettings.uiLanguage) {
        recreate()
    }
}
