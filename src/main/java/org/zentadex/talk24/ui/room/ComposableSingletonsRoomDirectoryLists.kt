/*
 * Holds thirteen composable lambdas as fields of one object, each created once when the object is
 * initialized and then shared, for the icons, labels and Row-scoped button contents of the room
 * directory lists. Each field wraps its body in composableLambdaInstance with a fixed integer key
 * and tracked set to false, and no body reads captured values. Every body runs in the same order:
 * record source information, skip when the changed flags and the composer allow it, otherwise open
 * a trace section, emit its Icon, Text or Spacer content, and close the trace section. The fields
 * share no mutable state.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R

/**
 * Covers the casts at the end of each field from the lambda instance to Function2 or Function3,
 * which cannot be checked at runtime because the type arguments are erased.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RoomDirectoryListsKt` {
    // Unban button label
    internal val `lambda$1676574602`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1676574602,
            false,
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C107@5212L37,107@5207L92:RoomDirectoryLists.kt#ijv33f")
            // In the Row-scoped lambdas the changed flags are masked with 0x11, keeping bit 0 and
            // bit 4, and the body is skipped only when the result is exactly 16. For example,
            // changed = 0x10 gives 16 and skips if the composer is skipping, while changed = 0x11
            // gives 17 and always runs the body, so a set bit 0 forces execution.
            if ((changed and 0x11) == 16 && composer.skipping) {
                // Skipping jumps to the end of this lambda's group, so the content emitted last
                // time stays in place unchanged.
                composer.skipToGroupEnd()
            } else {
                // The trace calls only run while a trace is being recorded; the key and label
                // passed here name this lambda in the trace.
                if (isTraceInProgress()) {
                    traceEventStart(1676574602, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$1676574602.<anonymous> (RoomDirectoryLists.kt:107)")
                }
                // The unban label uses a small 11 sp size with the heaviest font weight, and the
                // string is resolved from resources on each run, so it follows the current locale.
                Text(
                    text = stringResource(R.string.unban_button),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
                // Closes the section opened by traceEventStart under the same isTraceInProgress
                // check, so the start and end events stay paired.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Takes only the composer and flags, with no receiver scope, so it fits slots typed as a plain
     * composable function of no parameters.
     */
    internal val `lambda$1856301581`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1856301581,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C191@9107L11,191@9047L130:RoomDirectoryLists.kt#ijv33f")
            // With no parameters only the low two bits matter: changed = 2 gives 2 and skips if
            // the composer is skipping, while changed = 3 gives 3 and always runs, because bit 0
            // forces execution.
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(1856301581, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$1856301581.<anonymous> (RoomDirectoryLists.kt:191)")
                }
                // The error color at 0.7 alpha makes this icon lighter than the full-error Block
                // and PhonelinkErase icons. A null contentDescription leaves it without a spoken
                // label, so any description has to come from the surrounding control.
                Icon(
                    imageVector = Icons.Default.PersonRemove,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Same shape as the PersonRemove lambda, differing only in its key, its icon and its tint.
     */
    internal val `lambda$272393078`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            272393078,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C199@9661L11,199@9608L104:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(272393078, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$272393078.<anonymous> (RoomDirectoryLists.kt:199)")
                }
                // Uses the full error color with no alpha change, unlike the PersonRemove icon.
                Icon(
                    imageVector = Icons.Default.Block,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * The underscore in the field name stands for the minus sign of its key, -973514859, which is
     * the value passed to composableLambdaInstance.
     */
    internal val `lambda$_973514859`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -973514859,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C207@10246L11,207@10184L113:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-973514859, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-973514859.<anonymous> (RoomDirectoryLists.kt:207)")
                }
                // Sized at 18 dp; the PhonelinkErase icon in lambda$_867299389 has no size
                // modifier and so takes Icon's default size.
                Icon(
                    imageVector = Icons.Default.PhonelinkErase,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    // Retry button content of the first outlined button
    internal val `lambda$_890522063`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -890522063,
            false,
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C253@11918L66,254@12005L28,255@12059L37,255@12054L43:RoomDirectoryLists.kt#ijv33f")
            // The RowScope receiver is ignored; the icon, spacer and text are emitted in order as
            // children of whatever Row invokes this lambda.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-890522063, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-890522063.<anonymous> (RoomDirectoryLists.kt:253)")
                }
                // The 18 dp icon comes first, then an 8 dp horizontal gap, then the retry label,
                // so the icon leads the text.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.retry_button))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same icon-gap-label layout as the first retry lambda, but with the GroupAdd icon and the
     * invite-all-visitors label.
     */
    internal val `lambda$_1316808461`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1316808461,
            false,
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C262@12324L67,263@12412L28,264@12466L56,264@12461L62:RoomDirectoryLists.kt#ijv33f")
            // Uses the same 0x11 mask and the value 16 as the other Row-scoped lambdas.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-1316808461, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-1316808461.<anonymous> (RoomDirectoryLists.kt:262)")
                }
                Icon(
                    imageVector = Icons.Default.GroupAdd,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label is resolved from resources on each run and takes no explicit style, so
                // it inherits the text style of the enclosing content.
                Text(stringResource(R.string.room_invite_all_visitors_button))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Holds only the vertical more-options icon, with no modifier or tint.
     */
    internal val `lambda$2092610345`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2092610345,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C303@14992L34:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(2092610345, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$2092610345.<anonymous> (RoomDirectoryLists.kt:303)")
                }
                // With no tint given, Icon uses the current content color, and with no modifier it
                // keeps its default size.
                Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Emits the invite label alone, without an icon.
     */
    internal val `lambda$291093793`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            291093793,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C307@15262L38,307@15257L44:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(291093793, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$291093793.<anonymous> (RoomDirectoryLists.kt:307)")
                }
                // No color, size or weight is passed, so the text takes the ambient text style and
                // content color.
                Text(stringResource(R.string.invite_button))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Pairs with the invite label above as a separate PersonAdd icon lambda under its own key.
     */
    internal val `lambda$680318846`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            680318846,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C308@15357L35:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(680318846, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$680318846.<anonymous> (RoomDirectoryLists.kt:308)")
                }
                // Default size and tint, since neither a modifier nor a tint is passed.
                Icon(imageVector = Icons.Default.PersonAdd, contentDescription = null)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Emits the device bans title as text drawn in the error color.
     */
    internal val `lambda$_2019654234`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -2019654234,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C316@15824L47,316@15895L11,316@15819L94:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-2019654234, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-2019654234.<anonymous> (RoomDirectoryLists.kt:316)")
                }
                // The title is resolved from resources on each run, and only its color is
                // overridden from the ambient style.
                Text(
                    text = stringResource(R.string.room_device_bans_title),
                    color = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Same PhonelinkErase icon and error tint as lambda$_973514859, but without the 18 dp size
     * modifier.
     */
    internal val `lambda$_867299389`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -867299389,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C317@16035L11,317@15973L80:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-867299389, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-867299389.<anonymous> (RoomDirectoryLists.kt:317)")
                }
                // With no modifier, this icon is drawn at Icon's default size instead of 18 dp.
                Icon(
                    imageVector = Icons.Default.PhonelinkErase,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>

    // Retry button content of the second outlined button
    internal val `lambda$_257814187`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -257814187,
            false,
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C347@16931L66,348@17014L28,349@17064L37,349@17059L43:RoomDirectoryLists.kt#ijv33f")
            // The content is identical to lambda$_890522063, but the separate key -257814187 gives
            // this copy its own group, so the two retry buttons keep separate composition state.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-257814187, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$-257814187.<anonymous> (RoomDirectoryLists.kt:347)")
                }
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // The 8 dp spacer keeps the same gap between the refresh icon and the label as in
                // the first retry button.
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.retry_button))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Holds the delete icon for a destructive action, drawn in the error color.
     */
    internal val `lambda$359278429`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            359278429,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C379@19097L11,379@19043L72:RoomDirectoryLists.kt#ijv33f")
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(359278429, changed, -1, "org.zentadex.talk24.ui.room.ComposableSingletons\$RoomDirectoryListsKt.lambda\$359278429.<anonymous> (RoomDirectoryLists.kt:379)")
                }
                // The tint uses the full error color with no size modifier, so the icon takes
                // Icon's default size.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function2<Composer, Int, Unit>
}
