/*
 * Pairs a stable interest id with the string resource that labels it.
 */
package org.zentadex.talk24.model

import androidx.annotation.StringRes

data class ProfileInterest(
    val id: String,
    @StringRes val labelRes: Int
)
