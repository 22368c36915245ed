/*
 * Activity surfaces; Scoreboard and Floating membership set the spec's two flags.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentActivitySurface {
    Manage,
    Floating,
    Scoreboard,
    Announcement,
}
