/*
 * Builds a RoomPaidToolStatus from a data form; each flag is true only when its field equals
 * "true" in any letter case, and any other value gives false.
 */
@file:JvmName("RoomPaidToolStatusKt")

package org.zentadex.talk24.ui.room.controllers

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.util.formValue

internal fun parseRoomPaidToolStatus(form: DataForm): RoomPaidToolStatus =
    RoomPaidToolStatus(
        enabled = formValue(form, "enabled").equals("true", ignoreCase = true),
        canManage = formValue(form, "can_manage").equals("true", ignoreCase = true),
    )
