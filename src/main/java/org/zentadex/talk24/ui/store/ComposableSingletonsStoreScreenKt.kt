/*
 * Holds the store screen's fixed pieces of composable content as stored lambdas: top-bar title and
 * icons, a purchase-success message with its icon, and, for each product category of a lazy list,
 * a header item and an empty-state item. None of them captures a value, so each lambda is built
 * once when the object is first initialized, and the same instance is handed out on every
 * recomposition. Strings are looked up with stringResource while composing, so the text follows
 * the current configuration instead of being fixed at initialization. The list items need a
 * LazyItemScope receiver, so they can only run as content of a lazy list item.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

// Shared composable lambdas (top bar, snackbar and list section items) of the store screen.
// Named without the "$" the Compose compiler uses for StoreScreen.kt's own singletons class.
object ComposableSingletonsStoreScreenKt {
    /**
     * The title is re-read from resources on each composition, so a locale change shows up without
     * rebuilding the lambda.
     */
    internal val `lambda$1916778693`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.store_title))

    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so the back icon points toward the
     * start edge in either direction.
     */
    internal val `lambda$640998022`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd))

    }

    /**
     * The refresh icon reuses the retry button's string as its content description, so screen
     * readers announce it as the retry action.
     */
    internal val `lambda$1798314071`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.retry_button))

    }

    /**
     * Fixed text with no purchase details in it, so it reads the same for every product bought.
     */
    internal val `lambda$_1605120415`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.store_purchase_success))

    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$1758142654`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null)

    }

    /**
     * From here each category is a pair: a header item followed by an empty-state item. This pair
     * covers entry products. Icons.Default is an alias of Icons.Filled, so these icons come from
     * the same set as the top-bar icons.
     */
    internal val `lambda$_2011711096`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_entry_products_title),
            subtitle = stringResource(R.string.product_type_entry_message),
            icon = Icons.Default.Campaign,
            color = Color(0xFFFF6B6B))

    }

    /**
     * Every category fallback except the active-subscriptions one shares this same no-products
     * string, so editing that string changes all ten of them at once.
     */
    internal val `lambda$1892075789`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$2074827327`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_room_products_title),
            subtitle = stringResource(R.string.store_room_minimum_hint),
            icon = Icons.Default.MeetingRoom,
            color = Color(0xFF0EA5E9))

    }

    internal val `lambda$_187392892`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    /**
     * The audit header takes its subtitle from a product-type string rather than a store string,
     * so editing that product-type text also changes this subtitle.
     */
    internal val `lambda$_747861376`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_audit_products_title),
            subtitle = stringResource(R.string.product_type_room_audit),
            icon = Icons.Default.Security,
            color = Color(0xFF10B981))

    }

    internal val `lambda$1284885701`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$_1356809106`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_room_security_products_title),
            subtitle = stringResource(R.string.store_room_security_products_subtitle),
            icon = Icons.Default.Visibility,
            color = Color(0xFF8B5CF6))

    }

    internal val `lambda$_1011527451`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    /**
     * A second, plainer heading for the audit category. It uses the same title string as the audit
     * CategoryHeader above, but it has no subtitle, icon or color.
     */
    internal val `lambda$1281049933`: @Composable LazyItemScope.() -> Unit = {
        StoreSectionTitle(title = stringResource(R.string.store_audit_products_title))

    }

    internal val `lambda$724417217`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_email_products_title),
            subtitle = stringResource(R.string.store_email_safe_hint),
            icon = Icons.Default.Email,
            color = Color(0xFF2563EB))

    }

    internal val `lambda$_1537803002`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$_2098271486`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_audio_stage_products_title),
            subtitle = stringResource(R.string.store_audio_stage_products_subtitle),
            icon = Icons.Default.Mic,
            color = Color(0xFFF97316))

    }

    internal val `lambda$_65524409`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$_625992893`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_room_games_products_title),
            subtitle = stringResource(R.string.store_room_games_products_subtitle),
            icon = Icons.Default.SportsEsports,
            color = Color(0xFF7C3AED))

    }

    internal val `lambda$1406754184`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$846285700`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_channels_products_title),
            subtitle = stringResource(R.string.store_channels_products_subtitle),
            icon = Icons.Default.DynamicFeed,
            color = Color(0xFF6366F1))

    }

    internal val `lambda$_1415934519`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    /**
     * Reuses the Campaign icon that the entry header also uses, so these two categories differ
     * only by title, subtitle and color.
     */
    internal val `lambda$_1976403003`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_ad_products_title),
            subtitle = stringResource(R.string.store_ad_safe_hint),
            icon = Icons.Default.Campaign,
            color = Color(0xFFF59E0B))

    }

    internal val `lambda$56344074`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    internal val `lambda$_504124410`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_anonymous_products_title),
            subtitle = stringResource(R.string.store_anonymous_products_subtitle),
            icon = Icons.Default.BlurOn,
            color = Color(0xFF14B8A6))

    }

    internal val `lambda$1528622667`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.store_no_products))

    }

    /**
     * The active-subscriptions header borrows its subtitle from the bag wallet strings rather than
     * from a store string.
     */
    internal val `lambda$968154183`: @Composable LazyItemScope.() -> Unit = {
        CategoryHeader(
            title = stringResource(R.string.store_active_subscriptions_title),
            subtitle = stringResource(R.string.bag_wallet_headline),
            icon = Icons.Default.CheckCircle,
            color = Color(0xFF8B5CF6))

    }

    /**
     * Unlike the product categories, this empty state uses the bag's empty text. It changes with
     * the bag strings, not with store_no_products.
     */
    internal val `lambda$_1294066036`: @Composable LazyItemScope.() -> Unit = {
        EmptyStoreCard(message = stringResource(R.string.bag_empty_body))

    }
}
