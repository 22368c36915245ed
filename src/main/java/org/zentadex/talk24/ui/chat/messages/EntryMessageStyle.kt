/*
 * Resolves the look of a chat entry-message card. entryCardStyleFor picks a preset EntryCardStyle
 * by kind, then layers settings from a Talk24EntryMessage on top. Hex colors, shape names and icon
 * names from the message go through the private parsers below. Each parse is remembered against
 * its source string, so it reruns only when that string changes. If the message gives an accent,
 * background or effect, the preset gradient and text color are replaced, with the text color
 * picked from the background's relative luminance; otherwise only the icon and shape overrides
 * apply.
 */
package org.zentadex.talk24.ui.chat.messages

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import java.util.Locale
import kotlin.math.pow

import org.zentadex.talk24.R
import org.zentadex.talk24.util.Talk24EntryMessage

/**
 * Composable because the fallback preset reads MaterialTheme colors and the overrides use
 * remember. A null message leaves the preset as it is, apart from the icon and shape fallbacks.
 */
@Composable
fun entryCardStyleFor(kind: String, message: Talk24EntryMessage?): EntryCardStyle {
    // One shape shared by every preset, and used as the fallback when the message names no shape.
    val cardShape = RoundedCornerShape(14.dp)
    // Matching is exact and case-sensitive, so "Gold" falls to the else branch. "admin" and
    // "staff" share one preset. The else preset lists the same color twice, which gives a flat
    // fill in the theme's tertiary colors.
    val base = when (kind) {
        "owner" -> EntryCardStyle(
            titleRes = R.string.entry_message_owner_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFFB3261E), Color(0xFFE91E63), Color(0xFFFF8A80))
            ),
            contentColor = Color.White,
            icon = Icons.Filled.Stars,
            iconTint = Color(0xFFFFD600),
            shape = cardShape,
            hasPulse = true,
            hasGlow = true
        )
        "admin", "staff" -> EntryCardStyle(
            titleRes = R.string.entry_message_staff_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF1A237E), Color(0xFF283593), Color(0xFF3F51B5))
            ),
            contentColor = Color.White,
            icon = Icons.Filled.VerifiedUser,
            iconTint = Color(0xFF80DEEA),
            shape = cardShape,
            hasPulse = true
        )
        "gold" -> EntryCardStyle(
            titleRes = R.string.entry_message_gold_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFFFFD600), Color(0xFFFFAB00), Color(0xFFFFD600))
            ),
            contentColor = Color(0xFF4B3300),
            icon = Icons.Filled.MilitaryTech,
            iconTint = Color(0xFF4B3300),
            shape = cardShape,
            isMetallic = true
        )
        "silver" -> EntryCardStyle(
            titleRes = R.string.entry_message_silver_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFFBDBDBD), Color(0xFFF5F5F5), Color(0xFFBDBDBD))
            ),
            contentColor = Color(0xFF424242),
            icon = Icons.Filled.WorkspacePremium,
            iconTint = Color(0xFF424242),
            shape = cardShape,
            isMetallic = true
        )
        "bronze" -> EntryCardStyle(
            titleRes = R.string.entry_message_bronze_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF8D6E63), Color(0xFFA1887F), Color(0xFF8D6E63))
            ),
            contentColor = Color(0xFF3E2723),
            icon = Icons.Filled.EmojiEvents,
            iconTint = Color(0xFF3E2723),
            shape = cardShape,
            isMetallic = true
        )
        "vip" -> EntryCardStyle(
            titleRes = R.string.entry_message_vip_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF4A148C), Color(0xFF7B1FA2), Color(0xFF9C27B0))
            ),
            contentColor = Color.White,
            icon = Icons.Filled.AutoAwesome,
            iconTint = Color(0xFFF48FB1),
            shape = cardShape
        )
        "system" -> EntryCardStyle(
            titleRes = R.string.entry_message_system_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF263238), Color(0xFF455A64))
            ),
            contentColor = Color.White,
            icon = Icons.Filled.SettingsSuggest,
            iconTint = Color(0xFFB0BEC5),
            shape = cardShape
        )
        "brand" -> EntryCardStyle(
            titleRes = R.string.entry_message_card_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF004D40), Color(0xFF00796B), Color(0xFFFFC107))
            ),
            contentColor = Color.White,
            icon = Icons.Filled.AutoAwesome,
            iconTint = Color(0xFFFFD54F),
            shape = cardShape,
            hasGlow = true
        )
        "diamond" -> EntryCardStyle(
            titleRes = R.string.entry_message_diamond_title,
            containerBrush = Brush.linearGradient(
                listOf(Color(0xFF00E5FF), Color(0xFFE0F7FA), Color(0xFF00E5FF))
            ),
            contentColor = Color(0xFF006064),
            icon = Icons.Filled.Diamond,
            iconTint = Color(0xFF006064),
            shape = cardShape,
            hasPulse = true,
            isMetallic = true
        )
        else -> EntryCardStyle(
            titleRes = R.string.entry_message_card_title,
            containerBrush = Brush.linearGradient(
                listOf(
                    MaterialTheme.colorScheme.tertiaryContainer,
                    MaterialTheme.colorScheme.tertiaryContainer
                )
            ),
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            icon = Icons.AutoMirrored.Filled.Login,
            iconTint = MaterialTheme.colorScheme.tertiary,
            shape = cardShape
        )
    }

    // Null when the string is missing or is not exactly six hex digits. An invalid accent alone
    // therefore leaves the preset colors untouched.
    val accent = remember(message?.accent) {
        message?.accent?.toTalk24ColorOrNull()
    }
    val background = remember(message?.background) {
        message?.background?.toTalk24ColorOrNull()
    }
    // Not parsed against a fixed list. Any non-null value, even one unknown below, sends the style
    // down the recoloring branch.
    val effect = message?.effect?.lowercase(Locale.ROOT)
    // entryCardShape never returns null; an unrecognized name gives 14dp. So cardShape is used
    // here only when message.shape is null.
    val customShape = remember(message?.shape) {
        message?.shape?.entryCardShape() ?: cardShape
    }
    // entryCardIcon maps any unrecognized non-null name to the Login icon. base.icon is kept only
    // when message.icon is null.
    val customIcon = remember(message?.icon, base.icon) {
        message?.icon?.entryCardIcon() ?: base.icon
    }

    // Icon and shape overrides apply in both branches. Only colors and effect flags depend on this
    // test.
    return if (accent == null && background == null && effect == null) {
        base.copy(icon = customIcon, shape = customShape)
    } else {
        val resolvedAccent = accent ?: base.iconTint
        // With no background, the accent at 18% alpha is used instead. For example, accent #3F51B5
        // gives that same blue at alpha 0.18.
        val resolvedBackground = background ?: resolvedAccent.copy(alpha = 0.18f)
        // relativeLuminance reads only the RGB channels and ignores alpha. A faint 18% accent is
        // measured as if it were opaque. For example, a white accent gives 1.0, which is above
        // 0.48, so the text is dark.
        val luminance = resolvedBackground.relativeLuminance()
        // Flags are OR'd with the preset, so an effect can add pulse, glow or metallic but never
        // remove them. "premium" turns on all three; "glow" turns on pulse and glow.
        base.copy(
            containerBrush = Brush.linearGradient(
                listOf(resolvedBackground, resolvedAccent.copy(alpha = 0.92f))
            ),
            // Dark text on light backgrounds, white text otherwise
            contentColor = if (luminance > 0.48f) Color(0xFF17171B) else Color.White,
            icon = customIcon,
            iconTint = resolvedAccent,
            shape = customShape,
            hasPulse = base.hasPulse || effect in setOf("pulse", "glow", "premium"),
            hasGlow = base.hasGlow || effect in setOf("glow", "premium"),
            isMetallic = base.isMetallic || effect in setOf("metallic", "premium")
        )
    }
}

/**
 * Accepts six hex digits with an optional leading "#" and surrounding spaces. For example, "
 * #ff0000 " becomes "ff0000", which parses to opaque red. Eight-digit ARGB strings and three-digit
 * shorthand return null.
 */
private fun String.toTalk24ColorOrNull(): Color? {
    val clean = trim().removePrefix("#")
    if (!clean.matches(Regex("[0-9a-fA-F]{6}"))) return null
    // runCatching turns any exception thrown by parseColor into null, so a bad value cannot crash
    // composition.
    return runCatching { Color(android.graphics.Color.parseColor("#$clean")) }.getOrNull()
}

private fun String.entryCardShape(): RoundedCornerShape? {
    // Trimmed and lowercased, so " Pill " matches "pill". The bubble shape leaves one corner
    // nearly square at 6dp.
    return when (trim().lowercase(Locale.ROOT)) {
        "bubble" -> RoundedCornerShape(22.dp, 22.dp, 22.dp, 6.dp)
        "pill" -> RoundedCornerShape(28.dp)
        "compact" -> RoundedCornerShape(8.dp)
        else -> RoundedCornerShape(14.dp)
    }
}

private fun String.entryCardIcon(): ImageVector? {
    // Names are matched after trimming and lowercasing. Several names reuse icons from the
    // presets; for example, "crown" gives the silver icon and "medal" gives the gold one.
    return when (trim().lowercase(Locale.ROOT)) {
        "crown" -> Icons.Filled.WorkspacePremium
        "shield" -> Icons.Filled.VerifiedUser
        "bell" -> Icons.Filled.Notifications
        "room" -> Icons.Filled.MeetingRoom
        "campaign" -> Icons.Filled.Campaign
        "palette" -> Icons.Filled.Palette
        "medal" -> Icons.Filled.MilitaryTech
        "trophy" -> Icons.Filled.EmojiEvents
        "stars" -> Icons.Filled.Stars
        "diamond" -> Icons.Filled.Diamond
        "sparkles" -> Icons.Filled.AutoAwesome
        else -> Icons.AutoMirrored.Filled.Login
    }
}

// Relative luminance of an sRGB color (WCAG formula)
private fun Color.relativeLuminance(): Float {
    fun channel(value: Float): Float {
        // Linearizes one gamma-encoded channel in the 0–1 range. For example, 0.5 becomes about
        // 0.214 and 0.02 becomes about 0.0015.
        return if (value <= 0.03928f) value / 12.92f else ((value + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    // The weights sum to 1, so the result runs from 0 (black) to 1 (white). Mid-gray 0.5 gives
    // about 0.214, which is below 0.48, so the text is white.
    return 0.2126f * channel(red) + 0.7152f * channel(green) + 0.0722f * channel(blue)
}
