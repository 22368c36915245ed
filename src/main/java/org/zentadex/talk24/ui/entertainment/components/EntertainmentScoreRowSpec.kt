/*
 * Groups a title, subtitle and points, all kept as plain strings, in one value.
 */
package org.zentadex.talk24.ui.entertainment.components

data class EntertainmentScoreRowSpec(
    val title: String,
    val subtitle: String,
    val points: String,
)
