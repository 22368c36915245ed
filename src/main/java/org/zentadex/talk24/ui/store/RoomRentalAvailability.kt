/*
 * States of a rental check: not started, in progress, free, or already owned by you or by someone
 * else.
 */
package org.zentadex.talk24.ui.store

enum class RoomRentalAvailability {
    Idle,
    Checking,
    Available,
    OwnedByYou,
    OwnedByOther,
}
