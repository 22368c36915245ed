/*
 * Immutable value pairing a video id with its url and title.
 */
package org.zentadex.talk24.domain.media

data class YouTubeSearchResultUi(
    val videoId: String,
    val url: String,
    val title: String
)
