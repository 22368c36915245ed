/*
 * Carries a computed age plus the western and Chinese zodiac labels and symbols for a profile.
 */
package org.zentadex.talk24.ui.profile

data class AstrologySnapshot(
    val age: Int,
    val westernNameRes: Int,
    val westernSymbol: String,
    val chineseNameRes: Int,
    val chineseSymbol: String,
)
