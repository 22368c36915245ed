/*
 * Saves a UI language code through the activity's settings repository.
 */
package org.zentadex.talk24

private suspend fun MainActivity.updateAppLanguage(lang: String) {
    settingsRepository.updateLanguage(lang)
}
