package org.zentadex.talk24

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.Locale
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.theme.Talk24Theme
import org.zentadex.talk24.util.AppProtection

class MainActivity : ComponentActivity() {
    private val incomingIntents = MutableSharedFlow<Intent>(extraBufferCapacity = 1)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::permissionResultCallback
    )

    private val settingsRepository by lazy { (application as Talk24App).settingsRepository }
    private val xmppManager by lazy { (application as Talk24App).xmppManager }

    /**
     * Runs before onCreate, so the language comes from the application object. If that cast fails,
     * English is used. Locale.setDefault also changes the process-wide default used for
     * formatting.
     */
    override fun attachBaseContext(newBase: Context) {
        val app = newBase.applicationContext as? Talk24App
        val langTag = app?.currentUiLanguage ?: "en"
        val locale = Locale.forLanguageTag(langTag)
        Locale.setDefault(locale)
        val conf = newBase.resources.configuration
        conf.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(conf))
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the foreground flag follows visibility rather than creation.
        xmppManager.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        xmppManager.setAppForeground(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Risk signals are only logged; startup is never blocked by them.
        AppProtection.assess(this).let { assessment ->
            if (assessment.hasAnyRisk) {
                Log.w("MainActivity", "Security signals detected: ${assessment.summary()}; app startup continues.")
            }
        }

        lifecycleScope.launch {
            // The collection is tied to lifecycleScope and is cancelled when the activity is
            // destroyed.
            settingsRepository.settingsFlow.collect(SettingsCollector(this@MainActivity))
        }

        // Ask for POST_NOTIFICATIONS on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        enableEdgeToEdge()
        setContent {
            // Starting from null shows a spinner until the first settings value arrives, so the
            // theme is never built from placeholder settings.
            val settingsState = settingsRepository.settingsFlow.collectAsStateWithLifecycle(initialValue = null)
            val settings = settingsState.value
            if (settings == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                Talk24Theme(settings) {
                    onCreateContent(this@MainActivity, settings)
                }
            }
        }
    }
}
