package org.zentadex.talk24.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val SETTINGS_STORE_NAME = "app_settings"

/**
 * The delegate holds one DataStore per process for this file name. Opening "app_settings" through
 * a second DataStore instance fails at runtime.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = SETTINGS_STORE_NAME,
)
