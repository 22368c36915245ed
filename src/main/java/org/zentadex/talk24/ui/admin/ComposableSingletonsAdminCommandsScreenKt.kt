/*
 * Holds ready-made composable lambdas that admin screens pass into slots, so the same small icon,
 * label, section header, progress bar or info panel is not rebuilt at each call site. Each
 * property is created once when the object initializes and is then reused. None of them capture
 * screen state; they read strings, theme values and registry data only when they run during
 * composition. One property builds the whole entertainment hub list: it places the overview item
 * first, then one card per room module from EntertainmentActivityRegistry, and ends with the store
 * and safety scope cards declared near the bottom.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityRegistry

// Shared composable lambdas used by the admin command screens.
object `ComposableSingletons$AdminCommandsScreenKt` {
    /**
     * Unlike the other back-arrow icons below, this one carries a localized content description,
     * so screen readers announce it; the rest pass null and are treated as decorative.
     */
    internal val `lambda$_2100406110`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
    }

    /**
     * The RowScope receiver lets this label be passed where row-scoped content is expected, such
     * as the content slot of a Material3 button.
     */
    internal val `lambda$467433710`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss_button))
    }

    /**
     * The tint reads the error color from the current MaterialTheme each time this composes, so it
     * follows whatever color scheme wraps the call site rather than a fixed value.
     */
    internal val `lambda$1680312173`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Same text as the next property but without a receiver, for slots typed as a plain
     * composable; the receiver type, not the text, decides which slot accepts each one.
     */
    internal val `lambda$1514709518`: @Composable () -> Unit = {
        Text(stringResource(R.string.edit_button))
    }

    internal val `lambda$_350522018`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.edit_button))
    }

    /**
     * Only the retry label; it holds no click handler, so the retry action stays with whoever owns
     * the button.
     */
    internal val `lambda$183026546`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry_button))
    }

    /**
     * Decorative minus icon with a null description; the control around it must supply any
     * accessible label.
     */
    internal val `lambda$_2115126186`: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, contentDescription = null)
    }

    /**
     * Bare decorative search glyph; the load-status button content further down pairs the same
     * icon with a spacer and text.
     */
    internal val `lambda$1785995987`: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Header for general commands, shaped for LazyListScope.item(content = ...); a later property
     * renders exactly the same header, so either instance can be passed.
     */
    internal val `lambda$56136769`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_general_commands)
    }

    /**
     * Reuses the back content-description string as visible button text, so both always read the
     * same in every locale.
     */
    internal val `lambda$1502795508`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_cd))
    }

    /**
     * Uses the same string as the title of the entertainment overview panel, keeping the panel
     * heading and the list's first card in step.
     */
    internal val `lambda$_1046236127`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_entertainment_hub_panel_title))
    }

    // Entertainment hub content: overview panel, one card per room module, then store and safety scope cards.
    internal val `lambda$694870832`: @Composable (PaddingValues) -> Unit = { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Reading entertainmentOverviewItem here is fine even though it is declared further
            // down, because this body runs only at composition, after the object has initialized
            // every property.
            item(content = entertainmentOverviewItem)
            // Read on each composition of the list content; the order of this list decides the
            // order of the room cards, and an empty list leaves only the three fixed items.
            val rooms = EntertainmentActivityRegistry.roomModules
            // Keys come from each module's kind name, so every module must have a distinct kind
            // name; LazyColumn rejects duplicate keys, and stable keys keep item state attached to
            // the right card when the list changes.
            items(rooms, key = { it.kind.name }) { module ->
                val descriptor = module.descriptor
                // Each descriptor resource is resolved in the current locale on every composition
                // of the item, so a language change updates the card text.
                val title = stringResource(descriptor.titleRes)
                val body = stringResource(descriptor.adminBodyRes)
                val icon = descriptor.icon
                val accent = descriptor.accent
                // The format string must hold five placeholders in this order: backend id, store
                // product type, minimum Android SDK, the surface summary and the capability
                // summary; reordering the arguments changes what each slot shows.
                val status = stringResource(
                    R.string.admin_entertainment_module_technical_line,
                    descriptor.backendId,
                    descriptor.storeProductType,
                    descriptor.capabilities.androidMinSdk,
                    entertainmentSurfaceSummary(descriptor.surfaces),
                    entertainmentCapabilitySummary(descriptor.capabilities),
                )
                // Room cards are the only cards here that pass a status line; the fixed store and
                // safety cards call the same composable without it.
                EntertainmentAdminScopeCard(
                    title = title,
                    body = body,
                    icon = icon,
                    accent = accent,
                    status = status,
                )
            }
            // Store and safety cards are always appended after every room card, whatever the
            // registry returns.
            item(content = storeScopeCardItem)
            item(content = safetyScopeCardItem)
        }
    }

    internal val `lambda$_69743685`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_general_commands)
    }

    internal val `lambda$_1009050037`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    internal val `lambda$1056756115`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    internal val `lambda$1761496930`: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }

    /**
     * Icon, an 8 dp gap, then the label, laid out along the button's row; the save and load-status
     * contents further down follow the same three-part layout.
     */
    internal val `lambda$56786497`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.MilitaryTech, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.admin_honor_apply_xp))
    }

    /**
     * Crypto overview panel for a lazy list; it uses the same accent value as the store scope card
     * of the entertainment hub.
     */
    internal val `lambda$_125960175`: @Composable LazyItemScope.() -> Unit = {
        AdminInfoPanel(
            title = stringResource(R.string.admin_crypto_overview_title),
            body = stringResource(R.string.admin_crypto_overview_body),
            accent = Color(0xFF047857),
        )
    }

    internal val `lambda$22781461`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_command_search_hint))
    }

    /**
     * FontWeight.Black is the heaviest standard weight, so this title stands out from the plain
     * Text titles used for the other panels.
     */
    internal val `lambda$_1337245268`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.admin_crypto_panel_title),
            fontWeight = FontWeight.Black,
        )
    }

    internal val `lambda$1100453461`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_talk24_device_security)
    }

    internal val `lambda$_1577866911`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_crypto_wallet_address_help))
    }

    /**
     * Honor overview panel, built like the crypto and recommended-card overview panels but with
     * its own accent value.
     */
    internal val `lambda$1856188348`: @Composable LazyItemScope.() -> Unit = {
        AdminInfoPanel(
            title = stringResource(R.string.admin_honor_overview_title),
            body = stringResource(R.string.admin_honor_overview_body),
            accent = Color(0xFF8D6E00),
        )
    }

    internal val `lambda$680917410`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_min_level))
    }

    internal val `lambda$907089178`: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }

    internal val `lambda$2089308856`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_user_label))
    }

    internal val `lambda$1079661963`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_user_help))
    }

    internal val `lambda$236683347`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_honor_levels)
    }

    /**
     * LinearProgressIndicator called without a progress value draws the indeterminate animation
     * across the full row width; two more identical copies follow further down.
     */
    internal val `lambda$_427007764`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$872631234`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    internal val `lambda$1334236747`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * Pairs the search icon with the load-status label as row-scoped button content, with the same
     * 8 dp gap as the other icon-plus-text contents.
     */
    internal val `lambda$_895045342`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.admin_honor_load_status))
    }

    internal val `lambda$_933513799`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_anonymous_chat)
    }

    internal val `lambda$224741710`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_primary_owner)
    }

    internal val `lambda$_1490856881`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_talk24_owner_console)
    }

    internal val `lambda$2006108051`: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }

    internal val `lambda$_528767636`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_cards_panel_title))
    }

    internal val `lambda$_475958669`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_xp_amount))
    }

    internal val `lambda$_1330939108`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_reason))
    }

    /**
     * Two save contents here use the generic save label; a third, below, uses the crypto network
     * label with the same icon and gap.
     */
    internal val `lambda$1730602985`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save_button))
    }

    internal val `lambda$_915640953`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save_button))
    }

    internal val `lambda$_1916136854`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.admin_crypto_save_network))
    }

    internal val `lambda$_634075942`: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }

    internal val `lambda$_1149538090`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_professional_panels)
    }

    /**
     * Draws nothing; it suits a slot that requires a composable lambda but should stay empty.
     */
    internal val `lambda$_1946705564`: @Composable () -> Unit = { }

    internal val `lambda$_438703425`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_room))
    }

    internal val `lambda$_606005453`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_image_help))
    }

    internal val `lambda$_1585554718`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_title))
    }

    internal val `lambda$643492729`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_id_label))
    }

    internal val `lambda$769278152`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.admin_recommended_save_slider_settings))
    }

    internal val `lambda$1023335430`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_title_ar))
    }

    internal val `lambda$_661517584`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.admin_honor_save_rule))
    }

    internal val `lambda$1088511824`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_talk24_store_catalog)
    }

    internal val `lambda$610668576`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_image_url))
    }

    /**
     * A list heading in titleMedium with bold weight, unlike the section headers, which go through
     * AdminSectionHeader.
     */
    internal val `lambda$2035151947`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.admin_recommended_existing_cards),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Overview panel for the recommended cards, shaped as a lazy-list item like the other info
     * panels.
     */
    internal val `lambda$_419930479`: @Composable LazyItemScope.() -> Unit = {
        AdminInfoPanel(
            title = stringResource(R.string.admin_recommended_panel_overview_title),
            body = stringResource(R.string.admin_recommended_panel_overview_body),
            accent = Color(0xFFAD1457),
        )
    }

    internal val `lambda$_1429695605`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_accent))
    }

    internal val `lambda$_627086767`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_talk24_store_sales)
    }

    internal val `lambda$1659054094`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_title_de))
    }

    internal val `lambda$1415564289`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_levels_panel_title))
    }

    internal val `lambda$1829893551`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_honor_title_en))
    }

    internal val `lambda$_1993743539`: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    internal val `lambda$1940340301`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_entry_messages)
    }

    internal val `lambda$_1478915244`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_talk24_mix_channels)
    }

    internal val `lambda$_385705140`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_id_help))
    }

    internal val `lambda$1645854906`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_hats)
    }

    internal val `lambda$1116009665`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$_1963854676`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$_37348190`: @Composable () -> Unit = {
        Icon(Icons.Filled.Image, contentDescription = null)
    }

    internal val `lambda$1660040577`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_hero))
    }

    internal val `lambda$_843251436`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_crypto_wallet_address))
    }

    internal val `lambda$443366548`: @Composable () -> Unit = {
        Text(stringResource(R.string.admin_recommended_hero_help))
    }

    /**
     * First item of the entertainment hub list; its panel title is the same string as the
     * standalone hub title text above.
     */
    internal val entertainmentOverviewItem: @Composable LazyItemScope.() -> Unit = {
        AdminInfoPanel(
            title = stringResource(R.string.admin_entertainment_hub_panel_title),
            body = stringResource(R.string.admin_entertainment_hub_panel_body),
            accent = Color(0xFF7C3AED),
        )
    }

    /**
     * Fixed card placed after all room cards; it passes no status argument, unlike each room card.
     */
    internal val storeScopeCardItem: @Composable LazyItemScope.() -> Unit = {
        EntertainmentAdminScopeCard(
            title = stringResource(R.string.admin_entertainment_store_scope_title),
            body = stringResource(R.string.admin_entertainment_store_scope),
            icon = Icons.Filled.AccountBalanceWallet,
            accent = Color(0xFF047857),
        )
    }

    /**
     * Always the last item of the entertainment hub list, directly after the store scope card.
     */
    internal val safetyScopeCardItem: @Composable LazyItemScope.() -> Unit = {
        EntertainmentAdminScopeCard(
            title = stringResource(R.string.admin_entertainment_safety_scope_title),
            body = stringResource(R.string.admin_entertainment_safety_scope),
            icon = Icons.Filled.Terminal,
            accent = Color(0xFFC62828),
        )
    }

    internal val `lambda$1952281938`: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader(R.string.admin_section_recharge_agencies)
    }

    /**
     * Row-scoped clear label; like the other button labels here it carries no action, so clearing
     * is handled by the caller's onClick.
     */
    internal val `lambda$_843009851`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_button))
    }
}
