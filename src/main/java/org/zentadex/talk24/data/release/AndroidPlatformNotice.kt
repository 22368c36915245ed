/*
 * Holds one platform notice with id, title, body text and link.
 */
package org.zentadex.talk24.data.release

data class AndroidPlatformNotice(
    val id: String,
    val title: String,
    val body: String,
    val url: String
)
