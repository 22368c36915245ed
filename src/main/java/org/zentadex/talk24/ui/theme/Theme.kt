package org.zentadex.talk24.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.zentadex.talk24.data.AppSettings

/** The settings the current theme was built from; screens read appearance options from it. */
val LocalAppSettings = compositionLocalOf { AppSettings() }

/**
 * themeMode is "light", "dark" or "system". Dynamic colours need Android 12 (API 31); below that,
 * or with useDynamicTheming off, the scheme is built around primaryColor. fontSizeMultiplier
 * scales all text through the density's font scale.
 */
@Composable
fun Talk24Theme(settings: AppSettings, content: @Composable () -> Unit) {
    val darkTheme = when (settings.themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    val colorScheme = when {
        settings.useDynamicTheming && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> darkColorScheme(primary = Color(settings.primaryColor))
        else -> lightColorScheme(primary = Color(settings.primaryColor))
    }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalAppSettings provides settings,
        LocalDensity provides Density(density.density, density.fontScale * settings.fontSizeMultiplier),
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
