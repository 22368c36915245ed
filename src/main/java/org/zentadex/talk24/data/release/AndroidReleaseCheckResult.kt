/*
 * Pairs an optional update notice with a list of platform notices.
 */
package org.zentadex.talk24.data.release

data class AndroidReleaseCheckResult(
    val update: AndroidReleaseNotice?,
    val notices: List<AndroidPlatformNotice>
)
