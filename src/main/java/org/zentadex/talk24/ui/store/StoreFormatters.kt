/*
 * Turns store codes into accent colors and display text for the store screens: entry-message
 * kinds, product types, product ids, room JIDs, channel ids and subscription periods. Each
 * function works on its own, with no shared state and no call order. The functions marked
 * @Composable read Android string resources, so they can only run during composition; the rest are
 * plain functions. Every `when` ends in a fallback, so an unknown or empty code still yields a
 * color or label.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

/**
 * Gives each entry-message kind an opaque ARGB accent color. Any other kind, including an empty
 * string, gets the shared else color. The kinds listed match those in entryKindLabel.
 */
internal fun entryAccent(kind: String): Color = when (kind) {
    "system" -> Color(0xFF2563EB)
    "bronze" -> Color(0xFFB45309)
    "silver" -> Color(0xFF64748B)
    "gold" -> Color(0xFFF59E0B)
    "diamond" -> Color(0xFF06B6D4)
    "vip" -> Color(0xFF8B5CF6)
    "staff" -> Color(0xFF10B981)
    "owner" -> Color(0xFFEF4444)
    else -> Color(0xFFFF6B6B)
}

/**
 * Labels a product type for display. Any type not listed falls to the entry-message label,
 * including an empty or new server type, so entry-message products need no case of their own.
 */
@Composable
internal fun productTypeLabel(type: String): String = when (type) {
    "ad_gold" -> stringResource(R.string.product_type_ad_gold)
    "ad_silver" -> stringResource(R.string.product_type_ad_silver)
    "mix_channel" -> stringResource(R.string.product_type_mix_channel)
    "anonymous_chat" -> stringResource(R.string.product_type_anonymous_chat)
    "room_visitors" -> stringResource(R.string.product_type_room_visitors)
    "room_public" -> stringResource(R.string.product_type_room_public)
    "room_private" -> stringResource(R.string.product_type_room_private)
    "room_poll" -> stringResource(R.string.product_type_room_poll)
    "room_slot_777" -> stringResource(R.string.product_type_room_slot_777)
    "room_ludo_wheel" -> stringResource(R.string.product_type_room_ludo_wheel)
    "room_spin_bottle" -> stringResource(R.string.product_type_room_spin_bottle)
    "room_tictactoe" -> stringResource(R.string.product_type_room_tictactoe)
    "room_trivia_rush" -> stringResource(R.string.product_type_room_trivia_rush)
    "room_draw_guess" -> stringResource(R.string.product_type_room_draw_guess)
    "room_vault_hunt" -> stringResource(R.string.product_type_room_vault_hunt)
    "room_device_ban" -> stringResource(R.string.product_type_room_device_ban)
    "room_audio_stage" -> stringResource(R.string.product_type_room_audio_stage)
    "room_audit" -> stringResource(R.string.product_type_room_audit)
    "email_monthly" -> stringResource(R.string.product_type_email_monthly)
    else -> stringResource(R.string.product_type_entry_message)
}

internal fun roomDisplayName(roomJid: String): String {
    return roomJid.substringBefore("@").ifBlank { roomJid }
}

/**
 * Builds a slug from user text. It trims, lowercases, collapses each run of characters outside
 * a-z, 0-9, "_" and "-" into one "-", strips edge dashes, then keeps at most 40 characters.
 * Example: "  My Room!! 2 " becomes "my room!! 2", then "my-room-2". Non-ASCII letters count as
 * disallowed, and input made only of symbols ends up as "".
 */
internal fun sanitizeChannelId(value: String): String = value.trim().lowercase()
    .replace(Regex("[^a-z0-9_-]+"), "-")
    .trim('-')
    .take(40)

/**
 * Prefers a localized title for known product ids, matched exactly, including the duration suffix.
 * Any other id shows the product's own title unchanged.
 */
@Composable
internal fun productDisplayTitle(product: StoreProduct): String = when (product.id) {
    "anon_plus_1mo" -> stringResource(R.string.product_anon_plus_1mo_title)
    "anon_interest_match_1mo" -> stringResource(R.string.product_anon_interest_match_1mo_title)
    "anon_age_match_1mo" -> stringResource(R.string.product_anon_age_match_1mo_title)
    "anon_filter_gender_1mo" -> stringResource(R.string.product_anon_filter_gender_1mo_title)
    "anon_style_pack_1mo" -> stringResource(R.string.product_anon_style_pack_1mo_title)
    "room_device_ban_1mo" -> stringResource(R.string.product_room_device_ban_1mo_title)
    "room_device_ban_lifetime" -> stringResource(R.string.product_room_device_ban_lifetime_title)
    "room_visitors_10h_1mo" -> stringResource(R.string.product_room_visitors_10h_1mo_title)
    "room_visitors_24h_1mo" -> stringResource(R.string.product_room_visitors_24h_1mo_title)
    "room_visitors_48h_1mo" -> stringResource(R.string.product_room_visitors_48h_1mo_title)
    "room_slot_777_1mo" -> stringResource(R.string.product_room_slot_777_1mo_title)
    "room_slot_777_12mo" -> stringResource(R.string.product_room_slot_777_12mo_title)
    "room_ludo_wheel_1mo" -> stringResource(R.string.product_room_ludo_wheel_1mo_title)
    "room_ludo_wheel_12mo" -> stringResource(R.string.product_room_ludo_wheel_12mo_title)
    "room_spin_bottle_1mo" -> stringResource(R.string.product_room_spin_bottle_1mo_title)
    "room_spin_bottle_12mo" -> stringResource(R.string.product_room_spin_bottle_12mo_title)
    "room_tictactoe_1mo" -> stringResource(R.string.product_room_tictactoe_1mo_title)
    "room_tictactoe_12mo" -> stringResource(R.string.product_room_tictactoe_12mo_title)
    "room_trivia_rush_1mo" -> stringResource(R.string.product_room_trivia_rush_1mo_title)
    "room_trivia_rush_12mo" -> stringResource(R.string.product_room_trivia_rush_12mo_title)
    "room_draw_guess_1mo" -> stringResource(R.string.product_room_draw_guess_1mo_title)
    "room_draw_guess_12mo" -> stringResource(R.string.product_room_draw_guess_12mo_title)
    "room_vault_hunt_1mo" -> stringResource(R.string.product_room_vault_hunt_1mo_title)
    "room_vault_hunt_12mo" -> stringResource(R.string.product_room_vault_hunt_12mo_title)
    "room_audio_stage_3_1mo" -> stringResource(R.string.product_room_audio_stage_3_1mo_title)
    "room_audio_stage_5_1mo" -> stringResource(R.string.product_room_audio_stage_5_1mo_title)
    "room_audio_stage_10_1mo" -> stringResource(R.string.product_room_audio_stage_10_1mo_title)
    "room_audio_stage_3_12mo" -> stringResource(R.string.product_room_audio_stage_3_12mo_title)
    "room_audio_stage_5_12mo" -> stringResource(R.string.product_room_audio_stage_5_12mo_title)
    "room_audio_stage_10_12mo" -> stringResource(R.string.product_room_audio_stage_10_12mo_title)
    else -> product.title
}

/**
 * Uses the same kinds as entryAccent, so color and label stay paired. Unknown kinds show the
 * generic card title.
 */
@Composable
internal fun entryKindLabel(kind: String): String = when (kind) {
    "system" -> stringResource(R.string.entry_message_system_title)
    "bronze" -> stringResource(R.string.entry_message_bronze_title)
    "silver" -> stringResource(R.string.entry_message_silver_title)
    "vip" -> stringResource(R.string.entry_message_vip_title)
    "gold" -> stringResource(R.string.entry_message_gold_title)
    "diamond" -> stringResource(R.string.entry_message_diamond_title)
    "staff" -> stringResource(R.string.entry_message_staff_title)
    "owner" -> stringResource(R.string.entry_message_owner_title)
    else -> stringResource(R.string.entry_message_card_title)
}

// Period is in seconds; a month counts as 30 days and anything shorter than a day shows as one day.
@Composable
internal fun formatPeriod(sec: Long): String = when {
    // 30 days is 2,592,000 s, and the Long division floors the result, so 3,888,000 s (45 days)
    // shows as 1 month.
    sec >= 30L * 24 * 3600 -> stringResource(R.string.store_period_months, sec / (30L * 24 * 3600))
    // 24 * 3600 is the Int 86400 and is widened to Long for the comparison. Example: 172,800 s
    // shows as 2 days, and 29 days still shows in days.
    sec >= 24 * 3600 -> stringResource(R.string.store_period_days, sec / (24 * 3600))
    else -> stringResource(R.string.store_period_days, 1)
}
