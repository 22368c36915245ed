/*
 * Kinds of action an entertainment activity spec can offer the user.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentActionKind {
    Open,
    Manage,
    Scoreboard,
    Store
}
