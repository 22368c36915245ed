/*
 * Four Compose dialogs gather the inputs for buying room-bound store products: renting a room by
 * name, auditing one or several existing rooms, adding a feature to one room, and advertising a
 * room. Each dialog keeps its own typed text or radio selection in remember blocks keyed on the
 * product id (plus the room list where one is shown), so opening it for another product starts
 * from fresh values. The two name-entry dialogs push every edited room name out through
 * onRoomNameChange and get a check state back as a parameter; that state drives the trailing icon,
 * the helper text and whether confirm is enabled. Confirm buttons only call their onConfirm
 * callbacks; closing the dialog is left to the caller through onDismiss.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreAuditRoom
import org.zentadex.talk24.model.StoreProduct

/**
 * Confirm stays disabled until the room name and description are both non-blank and roomCheck is
 * Available or OwnedByYou, so the Checking, Idle and OwnedByOther states all block the purchase.
 */
@Composable
fun RoomPurchaseDialog(
    product: StoreProduct,
    roomCheck: RoomRentalAvailability,
    onRoomNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (roomName: String, description: String) -> Unit,
) {
    // Keyed on product.id, so recompositions for the same product keep the typed text, while a
    // different product resets both fields to empty.
    var roomName by remember(product.id) { mutableStateOf("") }
    var description by remember(product.id) { mutableStateOf("") }

    // The effect restarts whenever roomName changes, including its first run with the empty
    // string. The caller therefore gets one call as the dialog appears and one per accepted edit,
    // and it must feed the resulting check back in through roomCheck.
    LaunchedEffect(roomName) { onRoomNameChange(roomName) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(roomName, description) },
                enabled = roomName.isNotBlank() && description.isNotBlank() &&
                    (roomCheck == RoomRentalAvailability.Available ||
                        roomCheck == RoomRentalAvailability.OwnedByYou),
            ) { Text(stringResource(R.string.store_room_confirm_buy)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.store_room_dialog_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = productDisplayTitle(product),
                    fontWeight = FontWeight.Bold,
                )
                // The input filter trims the text, drops '@', '/' and every whitespace character,
                // and only then cuts it to 64 characters, so the limit counts kept characters. For
                // example, " my room@x " becomes "myroomx".
                OutlinedTextField(
                    value = roomName,
                    onValueChange = { roomName = it.trim().filter { ch -> ch != '@' && ch != '/' && !ch.isWhitespace() }.take(64) },
                    label = { Text(stringResource(R.string.store_room_name)) },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        when (roomCheck) {
                            // While the check is running, a small spinner replaces the status
                            // icon.
                            RoomRentalAvailability.Checking ->
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            // Available and OwnedByYou share the same check icon and tint, because
                            // both states let the purchase go ahead.
                            RoomRentalAvailability.Available,
                            RoomRentalAvailability.OwnedByYou ->
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = Color(0xFF16A34A),
                                )
                            // OwnedByOther is the only state that shows the error icon, and it
                            // also sets isError on the field below.
                            RoomRentalAvailability.OwnedByOther ->
                                Icon(
                                    Icons.Default.Error,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            // In Idle no icon is drawn, so the field looks like a plain input
                            // until a check starts.
                            RoomRentalAvailability.Idle -> {}
                        }
                    },
                    supportingText = {
                        when (roomCheck) {
                            // Checking and Idle fall through to the else branch and show no helper
                            // text.
                            RoomRentalAvailability.Available ->
                                Text(
                                    stringResource(R.string.store_room_available),
                                    color = Color(0xFF16A34A),
                                )
                            RoomRentalAvailability.OwnedByYou ->
                                Text(
                                    stringResource(R.string.store_room_owned_by_you),
                                    color = Color(0xFF16A34A),
                                )
                            RoomRentalAvailability.OwnedByOther ->
                                Text(
                                    stringResource(R.string.store_room_owned_by_other),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            else -> {}
                        }
                    },
                    isError = roomCheck == RoomRentalAvailability.OwnedByOther,
                    singleLine = true,
                )
                // The description is capped at 80 characters but not trimmed. A value made only of
                // spaces still keeps confirm disabled through isNotBlank, while leading or
                // trailing spaces in real text reach onConfirm unchanged.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it.take(80) },
                    label = { Text(stringResource(R.string.store_room_description)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // This hint is shown in every state, whatever roomCheck reports.
                Text(
                    stringResource(R.string.store_room_minimum_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * Offers a single-room purchase of the selected room and, when more than one room is listed, a
 * bulk purchase for all rooms whose enabled flag is false.
 */
@Composable
fun AuditPurchaseDialog(
    product: StoreProduct,
    rooms: List<StoreAuditRoom>,
    onDismiss: () -> Unit,
    onConfirm: (roomJid: String) -> Unit,
    onConfirmBulk: (roomJids: List<String>) -> Unit,
) {
    // The default selection is the first room with enabled false, then the first room of any kind,
    // and finally "" when the list is empty. The empty value keeps the single-buy button disabled.
    // Example: rooms A (enabled), B (disabled) and C (disabled) preselect B.
    var selectedJid by remember(product.id, rooms) {
        mutableStateOf(
            rooms.firstOrNull { !it.enabled }?.roomJid
                ?: rooms.firstOrNull()?.roomJid
                ?: "",
        )
    }
    // Recomputed only when rooms changes. With the example above it holds [B, C]. Enabled rooms
    // are never part of the bulk list, even if the user selects one for a single purchase.
    val bulkJids = remember(rooms) {
        rooms.filter { !it.enabled }.map { it.roomJid }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Visibility depends only on the room count, not on how many rooms are disabled.
                // If every room is enabled, the button still appears and passes an empty list.
                if (rooms.size > 1) {
                    OutlinedButton(onClick = { onConfirmBulk(bulkJids) }) {
                        Text(stringResource(R.string.store_confirm_buy_all))
                    }
                }
                // Buys only the room whose radio button is selected, and it is disabled only while
                // nothing is selected.
                Button(
                    onClick = { onConfirm(selectedJid) },
                    enabled = selectedJid.isNotBlank(),
                ) { Text(stringResource(R.string.store_confirm_buy)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.store_audit_dialog_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(product.title, fontWeight = FontWeight.Bold)
                // An empty list shows this message instead of rows; selectedJid is "", so the only
                // active button is cancel.
                if (rooms.isEmpty()) {
                    Text(
                        stringResource(R.string.store_audit_no_rooms),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Each row sets selectedJid on click, so exactly one jid is selected at a
                    // time. The second line shows the enabled or disabled label taken from
                    // room.enabled.
                    rooms.forEach { room ->
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedJid == room.roomJid,
                                onClick = { selectedJid = room.roomJid },
                            )
                            Column {
                                Text(roomDisplayName(room.roomJid), style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = stringResource(
                                        if (room.enabled) R.string.store_audit_enabled
                                        else R.string.store_audit_disabled,
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Single-room purchase of a room feature. Unlike the audit dialog, it preselects the first room
 * regardless of its enabled flag and offers no bulk option.
 */
@Composable
fun RoomFeaturePurchaseDialog(
    product: StoreProduct,
    rooms: List<StoreAuditRoom>,
    onDismiss: () -> Unit,
    onConfirm: (roomJid: String) -> Unit,
) {
    // Keyed on product.id and rooms, so a new room list resets the selection to its first entry,
    // or to "" when the list is empty, which disables confirm.
    var selectedJid by remember(product.id, rooms) {
        mutableStateOf(rooms.firstOrNull()?.roomJid ?: "")
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(selectedJid) },
                enabled = selectedJid.isNotBlank(),
            ) { Text(stringResource(R.string.store_confirm_buy)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(productTypeLabel(product.type)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(product.title, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.store_room_feature_dialog_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (rooms.isEmpty()) {
                    Text(
                        stringResource(R.string.store_audit_no_rooms),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    rooms.forEach { room ->
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = selectedJid == room.roomJid,
                                onClick = { selectedJid = room.roomJid },
                            )
                            Column {
                                // Below the display name, the full roomJid is shown, so rooms with
                                // the same display name can still be told apart.
                                Text(roomDisplayName(room.roomJid), style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    room.roomJid,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // A periodSeconds value above zero picks the recurring price text with a formatted
                // period. Zero or a negative value picks the one-time text, which shows the price
                // alone.
                Text(
                    text = if (product.periodSeconds > 0) {
                        stringResource(
                            R.string.store_product_price,
                            product.price,
                            formatPeriod(product.periodSeconds),
                        )
                    } else {
                        stringResource(R.string.store_product_price_once, product.price)
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Advertises an existing room. Confirm needs a non-blank room name that the caller reports as
 * Exists, and, when the nickname box is ticked, a non-blank nickname that passes the blocked-word
 * check.
 */
@Composable
fun RoomAdPurchaseDialog(
    product: StoreProduct,
    defaultNickname: String,
    roomCheck: RoomExistenceState,
    onRoomNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (roomName: String, includeNickname: Boolean, nickname: String) -> Unit,
) {
    var roomName by remember(product.id) { mutableStateOf("") }
    var includeNickname by remember(product.id) { mutableStateOf(false) }
    // Seeded from defaultNickname only when first remembered for this product, and used only when
    // defaultNickname is blank.
    var nickname by remember(product.id) { mutableStateOf(defaultNickname) }

    LaunchedEffect(roomName) { onRoomNameChange(roomName) }

    // A non-blank default nickname always wins and is passed as given. Otherwise the typed
    // nickname is trimmed, so " Sam " becomes "Sam".
    val nicknameToUse = if (defaultNickname.isNotBlank()) defaultNickname else nickname.trim()
    // Only checked while the box is ticked and a nickname is present, so a blocked default
    // nickname still disables confirm as soon as the box is ticked.
    val nicknameBlocked = includeNickname && nicknameToUse.isNotBlank() &&
        containsBlockedAdNickname(nicknameToUse)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(roomName, includeNickname, nicknameToUse) },
                enabled = roomName.isNotBlank() &&
                    roomCheck == RoomExistenceState.Exists &&
                    (!includeNickname || nicknameToUse.isNotBlank()) &&
                    !nicknameBlocked,
            ) { Text(stringResource(R.string.store_confirm_buy)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.store_ad_dialog_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(product.title, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.store_ad_safe_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = roomName,
                    onValueChange = { value ->
                        roomName = value.filter { !it.isWhitespace() && it != '@' && it != '/' }.take(64)
                    },
                    label = { Text(stringResource(R.string.store_room_name)) },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        when (roomCheck) {
                            RoomExistenceState.Checking ->
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            RoomExistenceState.Exists ->
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = Color(0xFF16A34A),
                                )
                            RoomExistenceState.Missing ->
                                Icon(
                                    Icons.Default.Error,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            RoomExistenceState.Idle -> {}
                        }
                    },
                    supportingText = {
                        when (roomCheck) {
                            RoomExistenceState.Exists ->
                                Text(
                                    stringResource(R.string.store_ad_room_exists),
                                    color = Color(0xFF16A34A),
                                )
                            RoomExistenceState.Missing ->
                                Text(
                                    stringResource(R.string.store_ad_room_missing),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            else -> {}
                        }
                    },
                    singleLine = true,
                )
                // Ticking the box changes the confirm rules above at once, because nicknameBlocked
                // and nicknameToUse are recomputed on every recomposition.
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = includeNickname, onCheckedChange = { includeNickname = it })
                    Text(
                        stringResource(R.string.store_ad_include_nickname),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (includeNickname) {
                    // The editable field appears only when there is no default nickname. Its
                    // helper text switches between the blocked message and the required message
                    // depending on nicknameBlocked.
                    if (defaultNickname.isBlank()) {
                        OutlinedTextField(
                            value = nickname,
                            onValueChange = { nickname = it.take(48) },
                            label = { Text(stringResource(R.string.store_ad_nickname)) },
                            modifier = Modifier.fillMaxWidth(),
                            supportingText = {
                                Text(
                                    stringResource(
                                        if (nicknameBlocked) R.string.store_ad_nickname_blocked
                                        else R.string.store_ad_nickname_required,
                                    ),
                                )
                            },
                            isError = nicknameBlocked,
                            singleLine = true,
                        )
                    } else {
                        // With a default nickname, a chip with a no-op click shows the name that
                        // will be used instead of a text field.
                        AssistChip(
                            onClick = {},
                            label = { Text(stringResource(R.string.store_ad_nickname_will_use, defaultNickname)) },
                            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        )
                    }
                }
            }
        },
    )
}

/**
 * The nickname is lowercased with Kotlin's locale-independent lowercase() and then matched as a
 * substring against a fixed word list that is rebuilt on every call. Because the match is by
 * substring, a longer name that contains a listed entry anywhere is also rejected.
 */
private fun containsBlockedAdNickname(nickname: String): Boolean {
    val lower = nickname.lowercase()
    val blockedWords = listOf(
        "fuck", "shit", "bitch", "asshole", "bastard", "cunt", "whore", "slut",
        "nazi", "hitler", "fick", "scheisse", "scheiße", "arsch", "hure", "schlampe", "fotze",
        "كس", "زب", "شرموط", "شرموطة", "قحبة", "عرص", "منيك", "متناك", "خرا", "كلب", "حمار", "نازي", "هتلر",
    )
    // Returns true at the first entry found. An empty nickname returns false, because no entry in
    // the list is empty.
    return blockedWords.any { lower.contains(it) }
}
