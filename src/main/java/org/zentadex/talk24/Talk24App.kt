/*
 * Builds the app-wide objects once, on first access, and supplies Coil with its image loader. One
 * OkHttpClient is shared by the GIF repository and the image loader. One audio session coordinator
 * is shared by the audio stage and voice call managers. At startup, onCreate forces the voice call
 * chain to be created, restores the saved UI language as the default Locale, and wraps the crash
 * handler so errors are reported first.
 */
package org.zentadex.talk24

import android.app.Application
import android.content.Context
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.GifRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.audio.Talk24AudioSessionCoordinator
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallSessionManager

class Talk24App : Application(), ImageLoaderFactory {
    val settingsRepository: AppSettingsRepository by lazy {
        AppSettingsRepository(applicationContext)
    }
    /**
     * Both GifRepository and the Coil loader use this client, so they share one dispatcher. It
     * runs at most 64 requests at once, and at most 16 to a single host; further requests wait in
     * its queue.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dispatcher(
                Dispatcher().apply {
                    maxRequests = 64
                    maxRequestsPerHost = 16
                }
            )
            .build()
    }
    val gifRepository: GifRepository by lazy {
        GifRepository(okHttpClient)
    }
    val xmppManager: XmppManager by lazy {
        XmppManager(applicationContext, settingsRepository, gifRepository)
    }
    /**
     * The same instance goes into both AudioStageSessionManager and VoiceCallSessionManager, so
     * the two share one coordinator.
     */
    val audioSessionCoordinator: Talk24AudioSessionCoordinator by lazy { Talk24AudioSessionCoordinator() }
    val audioStageSessionManager: AudioStageSessionManager by lazy {
        AudioStageSessionManager(applicationContext, audioSessionCoordinator)
    }
    val voiceCallSessionManager: VoiceCallSessionManager by lazy {
        VoiceCallSessionManager(applicationContext, audioSessionCoordinator)
    }
    val voiceCallCoordinator: VoiceCallCoordinator by lazy {
        VoiceCallCoordinator(applicationContext, xmppManager, settingsRepository, voiceCallSessionManager)
    }
    /**
     * Volatile so that the value written in onCreate is seen by other threads that read it.
     */
    @Volatile
    var currentUiLanguage: String = "en"

    override fun newImageLoader(): ImageLoader {
        val imageLoaderBuilder = coil.ImageLoader.Builder(this)
        // Set up GIF/image decoders
        val componentsBuilder = ComponentRegistry.Builder()
        // From API 28 the platform ImageDecoder handles animated images; older devices fall back
        // to Coil's GifDecoder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            componentsBuilder.add(ImageDecoderDecoder.Factory())
        } else {
            componentsBuilder.add(GifDecoder.Factory())
        }
        // Cache headers from servers are ignored, so a cached image is reused even when the server
        // marks it stale or uncacheable.
        return imageLoaderBuilder
            .components(componentsBuilder.build())
            // Memory cache
            .memoryCache {
                // The memory cache may take up to 30 percent of the app's available memory.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.30)  // 30% of app memory
                    .strongReferencesEnabled(true)
                    .build()
            }
            // Disk cache in cacheDir/image_cache
            .diskCache {
                // Kept under cacheDir, so the system may clear it, and capped at 10 percent of
                // disk space as measured by Coil.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.10)
                    .build()
            }
            .okHttpClient(okHttpClient)
            // Smooth transitions
            .crossfade(true)
            .respectCacheHeaders(false)
            .allowHardware(true)  // Use hardware bitmaps when possible
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        // Reading the property runs the lazy chain at startup. It creates VoiceCallCoordinator,
        // which in turn builds xmppManager, settingsRepository, gifRepository, okHttpClient,
        // voiceCallSessionManager and the audio coordinator.
        voiceCallCoordinator
        val sharedPrefs = getSharedPreferences("app_language_cache", Context.MODE_PRIVATE)
        // A missing ui_lang entry, or a null read, falls back to "en".
        currentUiLanguage = sharedPrefs.getString("ui_lang", "en") ?: "en"
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag(currentUiLanguage))
        // The earlier handler is kept so the crash still reaches it after reporting.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            xmppManager.reportError("UncaughtException", throwable)
            // Waits up to 1.5 seconds so work started by reportError can proceed before the
            // earlier handler runs; an interrupt only cuts the wait short.
            try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
