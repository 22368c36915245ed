/*
 * Checks for a release update in the UI language and puts it into a Compose state for display.
 * Optional updates appear once per id and version code, remembered in private preferences; forced
 * ones appear on every check.
 */
package org.zentadex.talk24

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.release.AndroidReleaseNotice
import org.zentadex.talk24.data.release.AndroidReleaseRepository

internal suspend fun checkReleaseNotice(
    repository: AndroidReleaseRepository,
    settings: AppSettings,
    context: Context,
    releaseNotice: MutableState<AndroidReleaseNotice?>
) {
    val result = repository.check(settings.uiLanguage)
    // No result or no update leaves the notice state untouched.
    val update = result?.update ?: return
    
    val releasePrefs = context.getSharedPreferences("talk24_release_notices", Context.MODE_PRIVATE)
    val noticeKey = "seen_${update.id}_${update.versionCode}"
    if (!update.force && releasePrefs.getBoolean(noticeKey, false)) return
    
    releaseNotice.value = update
    if (!update.force) {
        releasePrefs.edit { putBoolean(noticeKey, true) }
    }
}
