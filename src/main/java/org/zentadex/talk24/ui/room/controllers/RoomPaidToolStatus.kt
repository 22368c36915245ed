/*
 * Paid room tool state: whether it is on and may be managed.
 */
package org.zentadex.talk24.ui.room.controllers

internal data class RoomPaidToolStatus(
    val enabled: Boolean,
    val canManage: Boolean,
)
