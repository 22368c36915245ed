/*
 * Four states for a room-existence lookup: not started, in progress, found, or absent.
 */
package org.zentadex.talk24.ui.store

enum class RoomExistenceState {
    Idle,
    Checking,
    Exists,
    Missing,
}
