/*
 * Holds one shared instance of each small composable used by the chat top app bar, either a text
 * label read from string resources or an icon, some tinted from the theme. Each field wraps its
 * body with composableLambdaInstance under a fixed integer key. Each is created once, when the
 * object is first accessed, so every caller reuses the same instance. No body captures outer
 * values: strings, theme colours and icon vectors are all resolved when the lambda runs inside the
 * caller's composition. Fields do not depend on one another and need no call order.
 */
package org.zentadex.talk24.ui.chat.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import org.zentadex.talk24.R

/**
 * Shared, non-capturing composable lambdas used by the chat top app bar
 * (placeholders, icons and menu item contents).
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ChatTopAppBarKt` {
    /**
     * The cast to (Composer, Int) -> Unit cannot be checked at run time because of generic
     * erasure, which is why the object suppresses UNCHECKED_CAST. Every key passed to
     * composableLambdaInstance in this object is distinct, so a new field needs a key not used
     * here.
     */
    internal val `lambda$1395643427`: (Composer, Int) -> Unit = composableLambdaInstance(1395643427, false) @Composable {
        // stringResource resolves against the current configuration each time this body runs, not
        // once when the field is created, so a locale change shows up without a new instance.
        Text(text = stringResource(R.string.search_messages_placeholder))
    } as (Composer, Int) -> Unit

    /**
     * The field name mirrors its key, with an underscore in place of the minus sign:
     * `lambda$_8089919` carries -8089919, and `lambda$1395643427` carries 1395643427.
     */
    internal val `lambda$_8089919`: (Composer, Int) -> Unit = composableLambdaInstance(-8089919, false) @Composable {
        // A null contentDescription makes the icon decorative: accessibility services skip it, so
        // any spoken label has to come from the surrounding control.
        Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_2017628680`: (Composer, Int) -> Unit = composableLambdaInstance(-2017628680, false) @Composable {
        Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$1999715041`: (Composer, Int) -> Unit = composableLambdaInstance(1999715041, false) @Composable {
    } as (Composer, Int) -> Unit

    internal val `lambda$_300010945`: (Composer, Int) -> Unit = composableLambdaInstance(-300010945, false) @Composable {
        // AutoMirrored icons flip horizontally in right-to-left layouts, so this arrow keeps
        // pointing toward the start edge in either direction.
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1165716490`: (Composer, Int) -> Unit = composableLambdaInstance(-1165716490, false) @Composable {
        // Same icon and arguments as `lambda$_280921452` at the end of the object, yet each keeps
        // its own key and its own instance.
        Icon(imageVector = Icons.Default.Close, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1931696554`: (Composer, Int) -> Unit = composableLambdaInstance(-1931696554, false) @Composable {
        // Unlike the plain arrow in `lambda$_300010945`, this back arrow carries a localized
        // description. It is one of only three icons here with a non-null contentDescription,
        // alongside the call and copy icons.
        Icon(
            contentDescription = stringResource(R.string.back_cd),
            imageVector = Icons.AutoMirrored.Filled.ArrowBack
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_1655101567`: (Composer, Int) -> Unit = composableLambdaInstance(-1655101567, false) @Composable {
        // The voice_call_start string is the only accessible label this icon provides.
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = stringResource(R.string.voice_call_start)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1965074860`: (Composer, Int) -> Unit = composableLambdaInstance(1965074860, false) @Composable {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_871301212`: (Composer, Int) -> Unit = composableLambdaInstance(-871301212, false) @Composable {
        // Reads a different resource from the search placeholder in `lambda$1395643427`, so the
        // two texts can differ per locale.
        Text(
            text = stringResource(R.string.search_hint)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_243554687`: (Composer, Int) -> Unit = composableLambdaInstance(-243554687, false) @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1700341591`: (Composer, Int) -> Unit = composableLambdaInstance(-1700341591, false) @Composable {
        Text(text = stringResource(R.string.occupants_cd))
    } as (Composer, Int) -> Unit

    internal val `lambda$1491619654`: (Composer, Int) -> Unit = composableLambdaInstance(1491619654, false) @Composable {
        Icon(imageVector = Icons.Default.Groups, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1225199762`: (Composer, Int) -> Unit = composableLambdaInstance(-1225199762, false) @Composable {
        Text(text = stringResource(R.string.room_directory_button))
    } as (Composer, Int) -> Unit

    internal val `lambda$312509899`: (Composer, Int) -> Unit = composableLambdaInstance(312509899, false) @Composable {
        Icon(imageVector = Icons.Default.ManageAccounts, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$384477591`: (Composer, Int) -> Unit = composableLambdaInstance(384477591, false) @Composable {
        // Bold weight sets this label apart from the plain labels around it.
        Text(
            fontWeight = FontWeight.Bold,
            text = stringResource(R.string.room_admin_tools_title)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$654711988`: (Composer, Int) -> Unit = composableLambdaInstance(654711988, false) @Composable {
        // MaterialTheme.colorScheme.primary is read when the lambda runs, so the tint follows
        // whichever theme wraps the caller rather than one fixed at field creation.
        Icon(
            imageVector = Icons.Default.Settings, contentDescription = null, tint = MaterialTheme.colorScheme.primary
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1408904064`: (Composer, Int) -> Unit = composableLambdaInstance(1408904064, false) @Composable {
        Text(text = stringResource(R.string.room_audit_log_title))
    } as (Composer, Int) -> Unit

    internal val `lambda$_888845475`: (Composer, Int) -> Unit = composableLambdaInstance(-888845475, false) @Composable {
        Icon(imageVector = Icons.Default.History, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_960286702`: (Composer, Int) -> Unit = composableLambdaInstance(-960286702, false) @Composable {
        // Like the admin tools title, this label is bold, and the icon in the next field is tinted
        // with the primary colour.
        Text(
            fontWeight = FontWeight.Bold,
            text = stringResource(R.string.entertainment_hub_title)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_92179601`: (Composer, Int) -> Unit = composableLambdaInstance(-92179601, false) @Composable {
        // The primary tint is resolved at composition time, as for the Settings icon.
        Icon(
            imageVector = Icons.Default.AutoAwesome, contentDescription = null, tint = MaterialTheme.colorScheme.primary
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1123847647`: (Composer, Int) -> Unit = composableLambdaInstance(1123847647, false) @Composable {
        Text(text = stringResource(R.string.programming_tab))
    } as (Composer, Int) -> Unit

    internal val `lambda$_1173901892`: (Composer, Int) -> Unit = composableLambdaInstance(-1173901892, false) @Composable {
        // Untinted, so the icon takes the default content colour of wherever it is placed.
        Icon(imageVector = Icons.Default.Terminal, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$2111355886`: (Composer, Int) -> Unit = composableLambdaInstance(2111355886, false) @Composable {
        Text(text = stringResource(R.string.unblock_user_button))
    } as (Composer, Int) -> Unit

    internal val `lambda$_645901749`: (Composer, Int) -> Unit = composableLambdaInstance(-645901749, false) @Composable {
        // The tint is a fixed ARGB literal, not a theme colour. It stays the same in every colour
        // scheme, unlike the error tint on the Block icon below.
        Icon(
            imageVector = Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF4CAF50)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1048390149`: (Composer, Int) -> Unit = composableLambdaInstance(1048390149, false) @Composable {
        Text(text = stringResource(R.string.block_user_button))
    } as (Composer, Int) -> Unit

    internal val `lambda$_1528777822`: (Composer, Int) -> Unit = composableLambdaInstance(-1528777822, false) @Composable {
        // colorScheme.error makes this icon follow the theme's error colour, so it changes with
        // light and dark schemes.
        Icon(imageVector = Icons.Default.Block, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    } as (Composer, Int) -> Unit

    internal val `lambda$1178567757`: (Composer, Int) -> Unit = composableLambdaInstance(1178567757, false) @Composable {
        Text(text = stringResource(R.string.starred_messages_title))
    } as (Composer, Int) -> Unit

    internal val `lambda$_1147410454`: (Composer, Int) -> Unit = composableLambdaInstance(-1147410454, false) @Composable {
        // Untinted, unlike the Block and CheckCircle icons just above.
        Icon(imageVector = Icons.Default.Star, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1192018644`: (Composer, Int) -> Unit = composableLambdaInstance(-1192018644, false) @Composable {
        Text(text = stringResource(R.string.delete_thread_button))
    } as (Composer, Int) -> Unit

    internal val `lambda$776970441`: (Composer, Int) -> Unit = composableLambdaInstance(776970441, false) @Composable {
        // Left untinted even though the label beside it in `lambda$_1192018644` names a delete
        // action; only the leave and close entries use the error colour.
        Icon(imageVector = Icons.Default.DeleteSweep, contentDescription = null)
    } as (Composer, Int) -> Unit

    internal val `lambda$964094193`: (Composer, Int) -> Unit = composableLambdaInstance(964094193, false) @Composable {
        // Text coloured with colorScheme.error. The Logout icon in the next field uses the same
        // error tint, so both take the theme's error colour together.
        Text(
            color = MaterialTheme.colorScheme.error, text = stringResource(R.string.leave_button)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1832201294`: (Composer, Int) -> Unit = composableLambdaInstance(1832201294, false) @Composable {
        // The Logout icon is AutoMirrored, so it flips in right-to-left layouts like the back
        // arrows.
        Icon(
            contentDescription = null,
            imageVector = Icons.AutoMirrored.Filled.Logout,
            tint = MaterialTheme.colorScheme.error
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$1931826472`: (Composer, Int) -> Unit = composableLambdaInstance(1931826472, false) @Composable {
        // Same error colouring as the leave label. The Close icon in the next field is tinted to
        // match.
        Text(
            color = MaterialTheme.colorScheme.error, text = stringResource(R.string.close_muc_private_chat_button)
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_1335872187`: (Composer, Int) -> Unit = composableLambdaInstance(-1335872187, false) @Composable {
        // Same icon as `lambda$_1165716490` and `lambda$_280921452`, but only this one is tinted
        // with the error colour.
        Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    } as (Composer, Int) -> Unit

    internal val `lambda$_1938821539`: (Composer, Int) -> Unit = composableLambdaInstance(-1938821539, false) @Composable {
        // The copy_button string gives this icon an accessible label, so screen readers announce
        // it without relying on surrounding text.
        Icon(
            contentDescription = stringResource(R.string.copy_button), imageVector = Icons.Default.ContentCopy
        )
    } as (Composer, Int) -> Unit

    internal val `lambda$_280921452`: (Composer, Int) -> Unit = composableLambdaInstance(-280921452, false) @Composable {
        // Untinted and decorative; its content matches `lambda$_1165716490`, but it has a separate
        // key and instance.
        Icon(imageVector = Icons.Default.Close, contentDescription = null)
    } as (Composer, Int) -> Unit
}
