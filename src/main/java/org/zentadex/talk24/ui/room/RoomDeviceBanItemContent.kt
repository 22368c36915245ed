/*
 * Draws one row of a device-ban list: invoke, called on a LazyItemScope with a row index, looks up
 * that entry and wraps RoomDeviceBanRemoveContent, given the removal callback and the entry, in a
 * rounded, faintly error-tinted card.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.domain.room.RoomDeviceBanUi

class RoomDeviceBanItemContent(
    private val items: List<RoomDeviceBanUi>,
    private val onRemove: (RoomDeviceBanUi) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; an out-of-range index makes the list lookup throw.
        val ui = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.18f),
            border = BorderStroke(
                0.5.dp,
                MaterialTheme.colorScheme.error.copy(alpha = 0.18f)
            )
        ) { RoomDeviceBanRemoveContent(onRemove, ui) }
    }
}
