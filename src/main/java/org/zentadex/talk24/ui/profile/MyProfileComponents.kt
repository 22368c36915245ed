/*
 * Stateless building blocks for the profile hub: each composable draws only the values it is given
 * and reports taps through its callbacks, so the calling screen owns all data and decides what
 * each tap does. The level card turns a UserLevelStatus into a progress fraction with
 * xpThresholdForLevel and takes its colours and label from prestigeTierInfo. The QR dialog turns
 * the user's JID into an xmpp: URI and hands it to the private QrCode. QrCode encodes that text
 * with ZXing once per distinct text and paints each set module onto a Canvas. That encoded matrix
 * is the only remembered state in the file.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RechargeAgentContact
import org.zentadex.talk24.model.UserLevelStatus
import org.zentadex.talk24.model.WalletRechargeEntry
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.ui.roster.ChangePasswordDialog

/** Avatar, names, bio and birth date of the signed-in user, with edit and QR buttons. */
@Composable
fun ProfileHeroCard(
    avatarUri: ByteArray?,
    nickname: String,
    userName: String,
    bio: String,
    gender: String,
    birthDay: Int,
    birthMonth: Int,
    birthYear: Int,
    onEdit: () -> Unit,
    onShowQrCode: () -> Unit,
) {
    // The theme's primary colour tints the gradient, the username and both action buttons, so a
    // theme change recolours all of them together.
    val accent = MaterialTheme.colorScheme.primary
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), shadowElevation = 3.dp) {
        // The gradient runs from the accent at 22% alpha to the plain surface colour, and it is
        // applied before the padding so it fills the whole rounded card.
        Row(
            modifier = Modifier
                .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.22f), MaterialTheme.colorScheme.surface)))
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarImage(avatarUri, nickname, Modifier, 72.dp)
            Spacer(Modifier.width(14.dp))
            // With weight(1f) the text column takes whatever width the avatar and the button
            // column leave, so a long nickname is ellipsized instead of pushing the buttons off
            // the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(nickname, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The username gets a leading @ and is never truncated, unlike the nickname above
                // it, which is cut to one line.
                Text("@$userName", style = MaterialTheme.typography.bodySmall, color = accent)
                // A blank bio adds no line at all rather than an empty one; any other bio is cut
                // to two lines.
                if (bio.isNotBlank()) {
                    Text(bio, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Gender and birth date show only once both are set.
                if (gender.isNotBlank() && birthDay > 0 && birthMonth > 0 && birthYear > 0) {
                    // Only the exact value "female" gets the female label; every other non-blank
                    // value, including "Female", gets the male label.
                    val genderLabel = if (gender == "female") R.string.gender_female else R.string.gender_male
                    // Day, month and year are printed unpadded in that order, so 5, 3 and 1990
                    // render as "5/3/1990" after the gender label and a middle dot.
                    Text("${stringResource(genderLabel)} · $birthDay/$birthMonth/$birthYear", style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(shape = RoundedCornerShape(12.dp), color = accent) {
                    val editLabel = stringResource(R.string.edit_profile_title)
                    // The edit label is set on the button's semantics so accessibility services
                    // can announce it; the 36.dp size matches the QR button below.
                    IconButton(onClick = onEdit, modifier = Modifier.size(36.dp).semantics { contentDescription = editLabel }, content = ComposableSingletonsProfileHeroCardKt.editIcon)
                }
                Surface(shape = RoundedCornerShape(12.dp), color = accent) {
                    val qrLabel = stringResource(R.string.my_profile_qr_title)
                    IconButton(onClick = onShowQrCode, modifier = Modifier.size(36.dp).semantics { contentDescription = qrLabel }, content = ComposableSingletonsProfileHeroCardKt.qrCodeIcon)
                }
            }
        }
    }
}

/** Level, tier and the XP progress towards the next level, in the tier's colours. */
@Composable
fun LevelPrestigeCard(status: UserLevelStatus, onClick: () -> Unit) {
    // The tier info depends on both the tier and the level, and it supplies the gradient colours,
    // accent and label used below.
    val tier = prestigeTierInfo(status.tier, status.level)
    // from and to bracket the current level: from is the XP needed to reach this level and to is
    // the XP needed for the next one.
    val from = xpThresholdForLevel(status.level)
    val to = xpThresholdForLevel(status.level + 1)
    // Progress is the XP earned inside the level divided by the level's span, clamped to 0..1. For
    // example, from 100, to 250 and xp 175 give 75 / 150 = 0.5. coerceAtLeast(1L) avoids dividing
    // by zero when both thresholds are equal, and XP below from clamps to 0.
    val progress = ((status.xp - from).toFloat() / (to - from).coerceAtLeast(1L)).coerceIn(0f, 1f)
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(20.dp)) {
        Column(
            modifier = Modifier
                .background(Brush.linearGradient(listOf(tier.backgroundStart, tier.backgroundEnd)))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.level_card_title), color = tier.accent, style = MaterialTheme.typography.labelMedium)
            Text(
                stringResource(R.string.level_card_value, status.level.toString(), stringResource(tier.labelRes)),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = tier.accent)
            // The caption shows total XP against the next level's threshold, not the in-level
            // numbers the bar uses, so "175 / 250 XP" goes with a half-full bar in the example
            // above.
            Text("${status.xp} / $to XP", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A small tile with an icon, a title and a value. */
@Composable
fun QuickActionCard(modifier: Modifier, title: String, value: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // The caller's modifier is extended with clickable, so the whole tile, at whatever size the
    // caller gives it, reacts to taps. The background is the tint at 10% alpha, and the icon uses
    // the full tint.
    Surface(modifier = modifier.clickable(onClick = onClick), shape = RoundedCornerShape(16.dp), color = tint.copy(alpha = 0.1f)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The icon is decorative: screen readers read the title and value texts instead.
            Icon(icon, contentDescription = null, tint = tint)
            Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The user's own recharge agency: code, balance and status. */
@Composable
fun AgencySummaryCard(code: String, balance: Int, status: String, onClick: () -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each line is a localized label followed by the raw value; the balance is printed as
            // a plain integer with no currency formatting.
            Text("${stringResource(R.string.field_label_agency_code)}: $code", fontWeight = FontWeight.Bold)
            Text("${stringResource(R.string.field_label_agency_balance)}: $balance")
            Text("${stringResource(R.string.field_label_agency_status)}: $status")
        }
    }
}

/** The public recharge agents; each one can be asked for a recharge. */
@Composable
fun RechargeUserCard(agents: List<RechargeAgentContact>, onViewAgents: () -> Unit, onSubmitRequest: (RechargeAgentContact) -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header's action button calls onViewAgents and is labelled with the store title
            // string.
            SectionHeader(title = stringResource(R.string.recharge_agent_message_cd), actionLabel = stringResource(R.string.store_title), onActionClick = onViewAgents)
            // An empty list shows this note, and the loop below then draws no rows.
            if (agents.isEmpty()) {
                Text(stringResource(R.string.recharge_agents_empty), style = MaterialTheme.typography.bodySmall)
            }
            agents.forEach { agent ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Only the part of the agent JID before '@' is shown; a JID without '@' is
                        // shown whole.
                        Text(agent.agentJid.substringBefore('@'), fontWeight = FontWeight.Bold)
                        Text(
                            stringResource(if (agent.isOnline) R.string.recharge_agent_online else R.string.recharge_agent_offline),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The whole agent object goes back to the caller, which can then read its JID
                    // and status itself.
                    IconButton(onClick = { onSubmitRequest(agent) }) {
                        Icon(Icons.Default.SupportAgent, contentDescription = stringResource(R.string.recharge_agent_message_cd))
                    }
                }
            }
        }
    }
}

/** A section title with an optional action on the right. */
@Composable
fun SectionHeader(title: String, actionLabel: String? = null, onActionClick: (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
        // The action button appears only when both the label and the handler are given; either one
        // alone adds nothing.
        if (actionLabel != null && onActionClick != null) {
            TextButton(onClick = onActionClick) { Text(actionLabel) }
        }
    }
}

/** One row per action, separated by dividers. */
@Composable
fun SettingsListCard(actions: List<SettingsAction>) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // A divider comes before every row except the first, so n actions give n-1 dividers; an
        // empty list leaves an empty card.
        actions.forEachIndexed { index, action ->
            if (index > 0) HorizontalDivider()
            // clickable comes before padding, so the tap area includes the padding and spans the
            // full row width.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = action.onClick).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(action.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Text(action.title, modifier = Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}

/** One wallet recharge: amount, balance after it, who made it and the operation id. */
@Composable
fun RechargeRecordRow(entry: WalletRechargeEntry) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each line is a localized label plus the entry's field as string templates print it,
            // with the operation id in the smallest style.
            Text("${stringResource(R.string.bag_recharge_amount)}: ${entry.amount}", fontWeight = FontWeight.Bold)
            Text("${stringResource(R.string.bag_recharge_balance_after)}: ${entry.balanceAfter}", style = MaterialTheme.typography.bodySmall)
            Text("${stringResource(R.string.bag_recharge_from)}: ${entry.actor}", style = MaterialTheme.typography.bodySmall)
            Text("${stringResource(R.string.bag_recharge_operation)}: ${entry.operationId}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A card with a title and a short text, for empty lists. */
@Composable
fun EmptyBagState(title: String, body: String) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The hub's password dialog: the profile screen's dialog with the hub's callbacks. */
@Composable
fun MyProfileChangePasswordDialog(message: String?, onConfirm: (String, String, String) -> Unit, onDismiss: () -> Unit) {
    // Named arguments bind each callback to the matching ChangePasswordDialog parameter, whatever
    // that function's parameter order is.
    ChangePasswordDialog(onDismiss = onDismiss, onConfirm = onConfirm, message = message)
}

/** The own address as an `xmpp:` URI, with the avatar and name above it. */
@Composable
fun MyProfileQrDialog(jid: String, displayName: String, avatarUri: ByteArray?, onDismiss: () -> Unit) {
    val bareJid = jid.substringBefore('/')
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.my_profile_qr_title)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                AvatarImage(avatarUri, displayName, Modifier, 64.dp)
                Spacer(Modifier.height(8.dp))
                Text(displayName, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                // The QR code holds the same xmpp: text that is printed below it, so what a
                // scanner reads matches what the user sees.
                QrCode("xmpp:$bareJid", Modifier.size(200.dp))
                Spacer(Modifier.height(8.dp))
                Text("xmpp:$bareJid", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.my_profile_qr_hint), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

/** [text] drawn as a QR code (black modules on white, with the standard quiet zone). */
@Composable
private fun QrCode(text: String, modifier: Modifier) {
    // remember(text) re-encodes only when the text changes. Passing 0 for width and height makes
    // ZXing return its smallest matrix: one entry per module plus its default quiet-zone margin.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    // The white background forms the light modules and the quiet zone, and the encoded text
    // doubles as the content description.
    Canvas(modifier.background(Color.White).semantics { contentDescription = text }) {
        // One cell is the shorter side divided by the matrix width. For example, a 200 px square
        // and a 29-wide matrix give about 6.9 px per cell. Cells are square and drawn from the
        // top-left corner, so on a non-square modifier the code fills only the top-left square.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Only set modules are painted black; unset ones leave the white background showing.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
