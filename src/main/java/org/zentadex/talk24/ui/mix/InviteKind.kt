/*
 * Declares the two invite kinds, Channel and Room, as fixed constants.
 */
package org.zentadex.talk24.ui.mix

enum class InviteKind {
    Channel,
    Room,
}
