/*
 * Holds fixed composable lambdas for the trivia rush room UI: a padded notice block with an
 * icon-and-title row over body text, icon-plus-label contents for buttons, two standalone icons
 * and two plain text labels. Each lambda is built once in a private property and returned
 * unchanged by an internal getter, so every call to a getter yields the same instance. Strings are
 * read through stringResource only when a lambda runs inside composition, so the current locale's
 * resources apply. Nothing here holds mutable state, and the getters can be called in any order.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * Shared composable contents used by the trivia rush room components.
 */
object `ComposableSingletons$RoomTriviaRushComponentsKt` {
    /**
     * The ColumnScope receiver means callers must invoke it inside a column-scoped slot. It pads
     * the block by 16dp and places 10dp between the header row and the body text.
     */
    private val serverOwnedNoticeContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the title text beside it carries the meaning.
                // The primary tint sets the header apart from the body, which uses
                // onSurfaceVariant.
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The Black weight on titleMedium makes the title heavier than the bodySmall text
                // below it.
                Text(
                    text = stringResource(R.string.trivia_rush_server_owned_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                )
            }
            Text(
                text = stringResource(R.string.trivia_rush_server_owned_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Color.Unspecified and LocalTextStyle.current leave color and style to whatever the enclosing
     * composition provides, so the hint adopts its host's styling.
     */
    private val roundTitleHintText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.trivia_rush_round_title_hint),
            modifier = Modifier,
            color = Color.Unspecified,
            style = LocalTextStyle.current,
        )
    }

    /**
     * The RowScope receiver lets this fill a row-based content slot. The layout is an 18dp icon,
     * an 8dp gap, then the label, and the icon is decorative because the label names the action.
     */
    private val startRoundButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Lightbulb,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.trivia_rush_start_round),
        )
    }

    /**
     * Same icon, gap and label layout as the start-round content. The Refresh icon here is
     * decorative, while retryIcon uses the same image with a spoken description.
     */
    private val refreshServerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.trivia_rush_refresh_server),
        )
    }

    private val openStoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.entertainment_open_store),
        )
    }

    /**
     * Unlike the button contents, this icon stands alone, so its contentDescription supplies the
     * only accessible label.
     */
    private val stopGameIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.StopCircle,
            contentDescription = stringResource(R.string.room_game_stop),
        )
    }

    /**
     * Like the round hint, the label inherits color and style from its surrounding context.
     */
    private val nicknameText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.room_game_nickname),
            modifier = Modifier,
            color = Color.Unspecified,
            style = LocalTextStyle.current,
        )
    }

    /**
     * The Refresh image is reused here, but with the retry string as its description because no
     * text accompanies it.
     */
    private val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.retry_button),
        )
    }

    /**
     * Each getter returns the stored property rather than building a new lambda. The declared
     * receiver type (none, RowScope or ColumnScope) has to match the slot the caller passes it to.
     */
    internal fun `getLambda$_1469135646`(): @Composable () -> Unit = roundTitleHintText

    internal fun `getLambda$_452525053`(): @Composable RowScope.() -> Unit = openStoreButtonContent

    internal fun `getLambda$1056971143`(): @Composable () -> Unit = stopGameIcon

    internal fun `getLambda$1314547382`(): @Composable ColumnScope.() -> Unit = serverOwnedNoticeContent

    internal fun `getLambda$1374545093`(): @Composable () -> Unit = nicknameText

    internal fun `getLambda$1666531863`(): @Composable () -> Unit = retryIcon

    internal fun `getLambda$1889408056`(): @Composable RowScope.() -> Unit = startRoundButtonContent

    internal fun `getLambda$972793914`(): @Composable RowScope.() -> Unit = refreshServerButtonContent
}
