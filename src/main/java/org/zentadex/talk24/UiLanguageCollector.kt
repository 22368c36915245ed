/*
 * Applies emitted UI language settings: when one differs from the language held by the Talk24App,
 * that field, the default Locale and a cached copy in private preferences are updated, and repeats
 * are skipped.
 */
package org.zentadex.talk24

import android.content.Context
import androidx.core.content.edit
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.AppSettings

/**
 * Flow collector for UI language synchronization.
 */
class UiLanguageCollector<T>(
    private val activity: MainActivity
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        // Nothing is applied if the application isn't a Talk24App.
        val app = activity.application as? Talk24App
        if (app != null && app.currentUiLanguage != settings.uiLanguage) {
            app.currentUiLanguage = settings.uiLanguage
            
            Locale.setDefault(Locale.forLanguageTag(settings.uiLanguage))

            // Cache UI language in SharedPreferences
            val prefs = activity.getSharedPreferences("app_language_cache", Context.MODE_PRIVATE)
            prefs.edit { putString("ui_lang", settings.uiLanguage) }
        }
    }
}
