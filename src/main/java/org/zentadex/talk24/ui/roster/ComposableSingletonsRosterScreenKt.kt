/*
 * Holds a fixed set of composable content lambdas (bold section titles, button labels, single-line
 * tab labels, plain icons and colored GlassyIcon badges), each created once in a private property
 * of a singleton object and handed out by a matching getter. Loading the object only builds the
 * lambdas. String resources, theme colors and icons are resolved only when a caller invokes one
 * inside a composition, so text follows the locale and colors follow the theme in effect at that
 * point. Every getter returns the same stored instance, so a caller passing one as a slot
 * parameter passes an unchanged value on each recomposition. There is no mutable state and no
 * required call order.
 */
@file:Suppress(
    "FunctionName",
    "ktlint:standard:function-naming",
)

package org.zentadex.talk24.ui.roster

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.ManageHistory
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import org.zentadex.talk24.R
import org.zentadex.talk24.ui.roster.components.GlassyIcon

/**
 * The properties below are initialized in declaration order on first access to the object. That
 * needs no composition, because no lambda body runs until a caller invokes it.
 */
object ComposableSingletonsRosterScreenKt {
    /**
     * Text is given no style here, so its size and color come from whatever text style and content
     * color the caller's slot provides.
     */
    private val searchHint: @Composable () -> Unit =
        {
            Text(text = stringResource(id = R.string.search_hint))
        }

    /**
     * The primary tint is read from MaterialTheme when the lambda runs, not when the object is
     * created. A null contentDescription makes the icon decorative to accessibility services.
     */
    private val personIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    /**
     * With no tint given, Icon falls back to the surrounding content color. Because the icon has
     * no description, any clickable wrapper has to supply its own accessible label.
     */
    private val moreVertIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
            )
        }

    private val profileTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.profile_title), fontWeight = FontWeight.Bold)
        }

    /**
     * The badge color is a literal ARGB value whose leading 0xFF byte makes it fully opaque.
     * Unlike the MaterialTheme reads elsewhere, it stays the same whichever color scheme is
     * active.
     */
    private val personGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.Person, color = Color(0xFF2196F3))
        }

    private val bagTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.bag_title), fontWeight = FontWeight.Bold)
        }

    private val shoppingBagGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.ShoppingBag, color = Color(0xFFFF9800))
        }

    private val mailTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.mail_title),
                fontWeight = FontWeight.Bold,
            )
        }

    private val emailGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.Email, color = Color(0xFFE91E63))
        }

    /**
     * This title uses ExtraBold, one weight step heavier than the Bold used by the other section
     * titles.
     */
    private val accountServerManagementTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.account_server_management_title),
                fontWeight = FontWeight.ExtraBold,
            )
        }

    private val adminGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(
                icon = Icons.Default.AdminPanelSettings,
                color = Color(0xFF673AB7),
            )
        }

    private val settingsTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.settings_title), fontWeight = FontWeight.Bold)
        }

    private val settingsGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.Settings, color = Color(0xFF607D8B))
        }

    private val selectLanguageTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.select_language),
                fontWeight = FontWeight.Bold,
            )
        }

    private val languageGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.Language, color = Color(0xFF4CAF50))
        }

    /**
     * The error color comes from the current color scheme, while the matching logoutGlassyIcon
     * below uses a fixed literal color. Changing the theme therefore recolors this label but not
     * the badge.
     */
    private val logoutButtonText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.logout_button),
                color = MaterialTheme.colorScheme.error,
            )
        }

    private val logoutGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(
                icon = Icons.AutoMirrored.Filled.Logout,
                color = Color(0xFFF44336),
            )
        }

    /**
     * No color override is applied, so this label inherits the caller's content color instead of
     * the error color used by the logout and exit labels.
     */
    private val switchAccountButtonText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.switch_account_button))
        }

    private val switchAccountGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(icon = Icons.Default.SwitchAccount, color = Color(0xFF795548))
        }

    /**
     * This is styled the same way as logoutButtonText, in the theme error color, and is paired
     * with a fixed-color exitAppGlassyIcon.
     */
    private val exitAppButtonText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.exit_app_button),
                color = MaterialTheme.colorScheme.error,
            )
        }

    private val exitAppGlassyIcon: @Composable () -> Unit =
        {
            GlassyIcon(
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                color = Color(0xFF212121),
            )
        }

    /**
     * With maxLines = 1 and ellipsis overflow, a label wider than its tab is cut to a single line
     * ending in an ellipsis rather than wrapping. The three tab labels share this setting, so a
     * long translation cannot make one tab taller than the others.
     */
    private val contactsTabText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.contacts_tab),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    private val roomsTabText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.rooms_tab),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    private val openChatsTabText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(id = R.string.open_chats_tab),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    /**
     * Unlike most icons here, this one gets a content description resolved from resources at
     * composition time, so screen readers announce it in the current language.
     */
    private val callLogIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ManageHistory,
                contentDescription = stringResource(id = R.string.call_log_title),
            )
        }

    /**
     * The description reuses the contacts_tab string, so a screen reader announces this icon with
     * the same words shown on the contacts tab.
     */
    private val contactsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Contacts,
                contentDescription = stringResource(id = R.string.contacts_tab),
            )
        }

    /**
     * A null description marks this icon as decorative, so the surrounding control has to carry
     * its accessible label.
     */
    private val addIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
        }

    /**
     * Each getter returns the stored property rather than building a new lambda. Repeated calls
     * therefore give the identical instance, which keeps slot parameters equal between
     * recompositions.
     */
    fun getAccountServerManagementTitle(): (@Composable () -> Unit) = accountServerManagementTitle

    fun getBagTitle(): (@Composable () -> Unit) = bagTitle

    fun getContactsTabText(): (@Composable () -> Unit) = contactsTabText

    fun getMailTitle(): (@Composable () -> Unit) = mailTitle

    fun getOpenChatsTabText(): (@Composable () -> Unit) = openChatsTabText

    fun getRoomsTabText(): (@Composable () -> Unit) = roomsTabText

    fun getSearchHint(): (@Composable () -> Unit) = searchHint

    fun getSelectLanguageTitle(): (@Composable () -> Unit) = selectLanguageTitle

    fun getSettingsTitle(): (@Composable () -> Unit) = settingsTitle

    fun getProfileTitle(): (@Composable () -> Unit) = profileTitle

    fun getCallLogIcon(): (@Composable () -> Unit) = callLogIcon

    fun getContactsIcon(): (@Composable () -> Unit) = contactsIcon

    fun getPersonIcon(): (@Composable () -> Unit) = personIcon

    fun getMoreVertIcon(): (@Composable () -> Unit) = moreVertIcon

    fun getAddIcon(): (@Composable () -> Unit) = addIcon

    /**
     * The GlassyIcon getters return lambdas whose colors are compile-time literals, so their
     * appearance depends only on GlassyIcon and not on the active theme.
     */
    fun getPersonGlassyIcon(): (@Composable () -> Unit) = personGlassyIcon

    fun getShoppingBagGlassyIcon(): (@Composable () -> Unit) = shoppingBagGlassyIcon

    fun getEmailGlassyIcon(): (@Composable () -> Unit) = emailGlassyIcon

    fun getAdminGlassyIcon(): (@Composable () -> Unit) = adminGlassyIcon

    fun getSettingsGlassyIcon(): (@Composable () -> Unit) = settingsGlassyIcon

    fun getLanguageGlassyIcon(): (@Composable () -> Unit) = languageGlassyIcon

    fun getLogoutGlassyIcon(): (@Composable () -> Unit) = logoutGlassyIcon

    fun getSwitchAccountGlassyIcon(): (@Composable () -> Unit) = switchAccountGlassyIcon

    fun getExitAppGlassyIcon(): (@Composable () -> Unit) = exitAppGlassyIcon

    /**
     * The button label getters are kept separate from their badge getters. A caller combines a
     * label with its icon, so restyling one does not change the other.
     */
    fun getLogoutButtonText(): (@Composable () -> Unit) = logoutButtonText

    fun getSwitchAccountButtonText(): (@Composable () -> Unit) = switchAccountButtonText

    fun getExitAppButtonText(): (@Composable () -> Unit) = exitAppButtonText
}
