/*
 * Gathers four yes/no signals about the app and device into an Assessment: whether the app is
 * debuggable, whether the build looks like an emulator, whether it has test-keys tags, and whether
 * an su binary exists at any of a fixed list of paths. assess reads every signal fresh on each
 * call and caches nothing. Assessment then folds the signals into one flag and a readable summary.
 */
package org.zentadex.talk24.util

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File

/**
 * Cheap local checks for an environment that is easier to tamper with. The result is advisory:
 * callers log it and carry on.
 */
object AppProtection {
    private val SU_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/sd/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
    )

    class Assessment(
        val debuggable: Boolean,
        val emulator: Boolean,
        val testKeys: Boolean,
        val suBinary: Boolean,
    ) {
        val hasAnyRisk: Boolean
            get() = debuggable || emulator || testKeys || suBinary

        // Names only the set flags, in field order. For example, debuggable and suBinary true give
        // "debuggable, su binary present". With no flag set, the joined string is empty and
        // becomes "none".
        fun summary(): String = listOfNotNull(
            "debuggable".takeIf { debuggable },
            "emulator".takeIf { emulator },
            "test-keys build".takeIf { testKeys },
            "su binary present".takeIf { suBinary },
        ).joinToString(", ").ifEmpty { "none" }
    }

    /**
     * Build.TAGS may be null, and the == true comparison turns that into false.
     */
    fun assess(activity: Activity): Assessment = Assessment(
        debuggable = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        emulator = isEmulator(),
        testKeys = Build.TAGS?.contains("test-keys") == true,
        suBinary = SU_PATHS.any { File(it).exists() },
    )

    /**
     * A single match on fingerprint, model, hardware or product is enough to count as an emulator.
     */
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" ||
            Build.PRODUCT.contains("sdk")
}
