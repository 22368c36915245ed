/*
 * Keeps all of the screen's data in local MutableStates: the card list, the editor fields, the
 * slider settings, a message line and the loading, saving and uploading flags. Server work happens
 * in top-level helpers that receive these states and write results back into them, so the list
 * redraws when a helper sets a value. The cards and settings load when the screen first appears
 * and again whenever serverJid changes. Saving a card or the settings, deleting a card and
 * uploading an image all start from buttons, in coroutines of the screen's scope.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

/** Owner tab: edit, add and delete the recommended room cards and the slider settings. */
@Composable
fun RecommendedCardsAdminScreen(xmppManager: XmppManager, serverJid: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These live in plain remember, so a configuration change clears them and the effect below
    // loads the list again.
    val cards = remember { mutableStateOf<List<RecommendedCard>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val editor = remember { mutableStateOf(RecommendedCardEditorState()) }
    val sliderSettings = remember { mutableStateOf(RecommendedSliderSettingsState()) }
    // The picker returns null when cancelled, which starts no upload. The upload receives the
    // editor value as it is when the image arrives, plus a lambda that replaces editor.value.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadRecommendedCardImage(context, uri, xmppManager, { editor.value = it }, editor.value, uploading)
        }
    }

    // Keyed on serverJid, the effect is cancelled and relaunched when the server changes, and
    // otherwise runs once.
    LaunchedEffect(serverJid) {
        loadRecommendedCards(scope, xmppManager, serverJid, loading, message, cards, sliderSettings)
    }

    // Each field's handler copies this snapshot with one value replaced.
    val state = editor.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(stringResource(R.string.admin_recommended_cards_panel_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.admin_recommended_cards_panel_desc), color = MaterialTheme.colorScheme.onSurfaceVariant)
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
        item {
            Text(stringResource(R.string.admin_recommended_editor_title), fontWeight = FontWeight.Bold)
            EditorField(state.id, R.string.admin_recommended_id_label) { editor.value = state.copy(id = it) }
            EditorField(state.title, R.string.admin_recommended_title) { editor.value = state.copy(title = it) }
            EditorField(state.hero, R.string.admin_recommended_hero) { editor.value = state.copy(hero = it) }
            EditorField(state.imageUrl, R.string.admin_recommended_image_url) { editor.value = state.copy(imageUrl = it) }
            OutlinedButton(onClick = { pickImage.launch("image/*") }, enabled = !uploading.value) {
                Text(stringResource(R.string.admin_recommended_upload_image))
            }
            EditorField(state.room, R.string.admin_recommended_room) { editor.value = state.copy(room = it) }
            // Text that is not a whole number, including an empty field, becomes 0, so clearing
            // the field immediately shows 0 rather than leaving it empty.
            EditorField(state.durationDays.toString(), R.string.admin_recommended_duration_days, number = true) {
                editor.value = state.copy(durationDays = it.toIntOrNull() ?: 0)
            }
            Text(state.schedulePreview(context), style = MaterialTheme.typography.bodySmall)
            // A non-null validation message is shown and also disables Save, as does a save that
            // is still running.
            val invalid = state.validationError(context)
            invalid?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Button(
                onClick = {
                    scope.launch {
                        // The command is built with all of the screen's states and then invoked.
                        // It runs in the screen's scope, so leaving the screen cancels it.
                        RecommendedCardsSaveCommand(xmppManager, serverJid, context, saving, message, editor, scope, loading, cards, sliderSettings)()
                    }
                },
                enabled = invalid == null && !saving.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.save_button))
            }
        }
        item {
            Text(stringResource(R.string.admin_recommended_slider_settings), fontWeight = FontWeight.Bold)
            val slider = sliderSettings.value
            // Input that does not parse falls back to 1 card here and to 3 seconds for autoplay
            // below.
            EditorField(slider.maxCards.toString(), R.string.admin_recommended_max_cards, number = true) {
                sliderSettings.value = slider.copy(maxCards = it.toIntOrNull() ?: 1)
            }
            EditorField(slider.autoplaySeconds.toString(), R.string.admin_recommended_autoplay_seconds, number = true) {
                sliderSettings.value = slider.copy(autoplaySeconds = it.toIntOrNull() ?: 3)
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // This receives the same saving flag the card Save button watches, and its
                        // own button is disabled whenever that flag is set.
                        saveRecommendedSettings(xmppManager, serverJid, context, saving, message, sliderSettings, scope, loading, cards)
                    }
                },
                enabled = !saving.value
            ) {
                Text(stringResource(R.string.admin_recommended_save_slider_settings))
            }
        }
        item {
            Text(stringResource(R.string.admin_recommended_existing_cards), fontWeight = FontWeight.Bold)
        }
        val rowContent = RecommendedCardItem(
            cards.value, scope, xmppManager, serverJid, context, editor, saving, message, loading, cards, sliderSettings
        )
        // There is one row per card, built by index from the same list that rowContent was given.
        items(cards.value.size) { index -> rowContent(this, index) }
    }
}

/**
 * The number flag only switches to a numeric keyboard. It does not filter input, so callers parse
 * the text and fall back on bad values.
 */
@Composable
private fun EditorField(value: String, label: Int, number: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )
}

/** One card on the server: tap to load it into the editor; the button runs the card's delete action. */
@Composable
fun RecommendedCardAdminRow(card: RecommendedCard, onEdit: () -> Unit, onSave: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(card.hero, fontWeight = FontWeight.Bold)
                Text(card.roomJid, style = MaterialTheme.typography.bodySmall)
                // An expiresAt of 0 shows the no-duration text in place of an end date; startsAt
                // is always formatted.
                Text(
                    "${formatAdminRecommendationEpoch(card.startsAt)} - " +
                        if (card.expiresAt == 0L) stringResource(R.string.admin_recommended_duration_none) else formatAdminRecommendationEpoch(card.expiresAt),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            IconButton(onClick = onSave) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.remove_button))
            }
        }
    }
}

/**
 * Reads the cards and the slider settings from `talk24-recommendations/list` on [jid]: one card
 * line per value of "items", and "settings" as "divisor|protect|autoplay|max".
 */
internal suspend fun loadRecommendedCards(
    scope: CoroutineScope,
    xmppManager: XmppManager,
    jid: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    cards: MutableState<List<RecommendedCard>>,
    sliderSettings: MutableState<RecommendedSliderSettingsState>,
) {
    // The flag goes up before the request and comes down in finally, whether the request succeeds,
    // fails or is cancelled.
    loading.value = true
    try {
        val form = xmppManager.executeAdHocCommand(jid, "talk24-recommendations/list")
        // A missing items field gives an empty list, and lines for which RecommendedCard.parse
        // returns null are dropped rather than failing the load.
        cards.value = form.getField("items")?.valuesAsString.orEmpty().mapNotNull { RecommendedCard.parse(it) }
        // firstValue is null when the settings field is missing, and that null goes straight to
        // the settings parser.
        sliderSettings.value = RecommendedSliderSettingsState.parse(form.getField("settings")?.firstValue)
    } catch (error: Exception) {
        // On failure only the message changes, and the cards and settings keep what they showed
        // before. When the exception has no localized message, its class name is shown instead.
        message.value = error.localizedMessage ?: error.javaClass.simpleName
    } finally {
        loading.value = false
    }
}

/** Copies the picked content into a file in the cache directory, for upload. */
internal suspend fun copyUriToTempFile(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
    // The millisecond timestamp gives each pick its own file name, and the .img suffix is the same
    // for every content type.
    val file = File(context.cacheDir, "recommended_card_${System.currentTimeMillis()}.img")
    // openInputStream can return null, which is turned into an exception. use closes both streams,
    // and the copy runs on the IO dispatcher.
    context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    } ?: throw IllegalStateException("Cannot read $uri")
    file
}
