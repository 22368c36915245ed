/*
 * Renders one row of a lazy list by looking up the string at the given index in the held list and
 * showing it as the headline of a Material 3 list item, with a video-camera icon in front.
 */
package org.zentadex.talk24.ui.roster.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

/**
 * Lazy list item content for the who-is-in-room dialog: one list row per entry of [items].
 */
class WhoIsInRoomItemContent(
    private val items: List<String>,
) {
    /**
     * The index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every row gets the same icon and content description, whatever its text.
        ListItem(
            headlineContent = {
                Text(items[index])
            },
            leadingContent = {
                Icon(
                    painter = painterResource(id = R.drawable.videocam),
                    contentDescription = stringResource(R.string.video_call)
                )
            }
        )
    }
}
