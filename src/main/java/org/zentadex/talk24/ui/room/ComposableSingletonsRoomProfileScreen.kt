/*
 * Holds the room profile screen's title text and back-arrow icon as composable lambdas, each built
 * once when the object is first accessed and then shared, so callers reuse the same instance
 * instead of creating a new lambda on every recomposition.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

// Shared composable lambdas for the room profile screen, created once and reused.
@Suppress("ktlint:standard:class-naming", "UNCHECKED_CAST")
object `ComposableSingletons$RoomProfileScreenKt` {
    /**
     * The cast restores the plain composable function type, since composableLambdaInstance returns
     * a ComposableLambda wrapping the block under its fixed integer key.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        448616607,
        false,
        @Composable {
            Text(text = stringResource(R.string.room_profile_tab))
        },
    ) as @Composable () -> Unit

    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        985291966,
        false,
        @Composable {
            // The content description is read from string resources during composition, so screen
            // readers get the current locale's text.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back_cd),
            )
        },
    ) as @Composable () -> Unit
}
