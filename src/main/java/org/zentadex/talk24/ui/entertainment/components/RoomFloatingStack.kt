package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Common floating stack for room overlays.
 *
 * - at most [RoomFloatingMaxExpandedItems] entries are laid out; with no entry
 *   nothing is drawn.
 * - the layout is compact when the keyboard is open, when two entries are shown,
 *   or on small screens (narrower than 390dp or lower than 560dp).
 * - keyboard open: item heights are capped (190dp for two entries, 240dp for one)
 *   and the spacing between entries shrinks.
 */
internal const val RoomFloatingMaxExpandedItems = 2
@Composable
fun RoomFloatingStack(
    itemCount: Int,
    topPadding: Dp,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp),
    content: @Composable RoomFloatingStackScope.() -> Unit,
) {
    val visibleItemCount = itemCount.coerceAtMost(RoomFloatingMaxExpandedItems)
    // A zero or negative count returns before the padded box is laid out, so it takes no space.
    if (visibleItemCount <= 0) return

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .padding(contentPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Density is needed because the IME inset is read in pixels.
        val density = LocalDensity.current
        // The keyboard counts as open while the IME inset has a bottom height.
        val isKeyboardOpen = WindowInsets.ime.getBottom(density) > 0
        // Two visible entries always count as compact, whatever the screen size.
        val compactScreen = isKeyboardOpen ||
            visibleItemCount > 1 ||
            maxHeight < 560.dp ||
            maxWidth < 390.dp
        // The keyboard checks come first, so they win over the entry count.
        val maxContentHeight =
            if (isKeyboardOpen && visibleItemCount >= 2) 190.dp
            else if (isKeyboardOpen) 240.dp
            else if (visibleItemCount == 2) {
                if (compactScreen) 340.dp else 420.dp
            } else {
                // A single entry gets the box height, capped at 720dp; a 600dp box gives 600dp, a
                // 900dp box 720dp.
                maxHeight.coerceAtMost(720.dp)
            }
        // The keyboard check comes first, so 6dp wins over the compact 8dp.
        val outerSpacing =
            if (isKeyboardOpen) 6.dp
            else if (compactScreen) 8.dp else 10.dp

        val scope = RoomFloatingStackScope(
            compactScreen,
            maxContentHeight,
            isKeyboardOpen,
            isKeyboardOpen,
            visibleItemCount,
        )

        // The column is capped at 620dp and centred by the box's TopCenter alignment.
        Column(
            modifier = Modifier.widthIn(max = 620.dp),
            verticalArrangement = Arrangement.spacedBy(outerSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = { with(scope) { content() } },
        )
    }
}

internal fun Modifier.roomFloatingItem(
    scope: RoomFloatingStackScope,
): Modifier = fillMaxWidth().heightIn(max = scope.maxItemHeight)
