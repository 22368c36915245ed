/*
 * Opens a YouTube video in the YouTube app through a vnd.youtube URI. If that app is missing, it
 * opens a browser URL instead. On any other error, it falls back to the standard watch URL.
 */
package org.zentadex.talk24.ui.media.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun openYouTubeVideo(
    context: Context,
    videoId: String,
    originalUrl: String,
) {
    val watchUrl = "https://www.youtube.com/watch?v=$videoId"
    // Only an http(s) original is reused, so a link like "youtu.be/abc" becomes the watch URL.
    val browserUrl = originalUrl.takeIf { it.startsWith("http", ignoreCase = true) } ?: watchUrl
    val nativeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId")).apply {
        setPackage("com.google.android.youtube")
    }
    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl))

    runCatching {
        context.startActivity(nativeIntent)
    }.recoverCatching { error ->
        if (error is ActivityNotFoundException) {
            context.startActivity(fallbackIntent)
        } else {
            throw error
        }
    }.onFailure {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(watchUrl)))
    }
}
