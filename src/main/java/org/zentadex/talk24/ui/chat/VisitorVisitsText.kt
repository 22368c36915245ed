/*
 * Shows a recent visitor's visit count as plain text inside a row, using visits.toString(); the
 * row scope is entered but not otherwise used.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class VisitorVisitsText(
    private val visitor: RecentRoomVisitorUi,
) : RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            Text(text = visitor.visits.toString())
        }
    }
}
