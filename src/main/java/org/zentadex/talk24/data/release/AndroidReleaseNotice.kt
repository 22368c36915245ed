/*
 * Holds one release record: version numbers, minimum supported code, force flag and texts.
 */
package org.zentadex.talk24.data.release

data class AndroidReleaseNotice(
    val id: String,
    val versionCode: Int,
    val versionName: String,
    val minSupportedCode: Int,
    val force: Boolean,
    val url: String,
    val title: String,
    val body: String
)
