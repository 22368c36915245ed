package org.zentadex.talk24.util

import android.content.Context
import java.util.Locale
import java.util.UUID

/**
 * A random id made once per install and kept in SharedPreferences, so it survives restarts but
 * not a reinstall or a data wipe. It is 16 lowercase hex characters.
 */
object Talk24DeviceIdentity {
    private const val PREFS = "talk24_device_identity"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = UUID.randomUUID().toString().replace("-", "").take(16).lowercase(Locale.US)
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }
}
