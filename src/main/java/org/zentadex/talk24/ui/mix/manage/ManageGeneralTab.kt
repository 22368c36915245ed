package org.zentadex.talk24.ui.mix.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.MixChannelItem
import org.zentadex.talk24.ui.mix.components.MixCategoryDropdown

@Composable
fun ManageGeneralTab(
    channel: MixChannelItem,
    uploadFile: suspend (File) -> String,
    onSave: (title: String, language: String, category: String, avatarUrl: String, about: String) -> Unit
) {
    // Keyed on channel.jid, so switching to another channel resets every field to that channel's
    // stored values, while edits survive configuration changes for the same channel.
    var title by rememberSaveable(channel.jid) { mutableStateOf(channel.title) }
    var language by rememberSaveable(channel.jid) { mutableStateOf(channel.language) }
    var category by rememberSaveable(channel.jid) { mutableStateOf(channel.category) }
    var avatarUrl by rememberSaveable(channel.jid) { mutableStateOf(channel.avatarUrl) }
    var topic by rememberSaveable(channel.jid) { mutableStateOf(channel.topic) }
    // Plain remember rather than rememberSaveable, so after recreation this starts at false again
    // even if an upload was in flight.
    var isUploading by remember { mutableStateOf(false) }

    // Vertical scrolling keeps the save button reachable when the multi-line topic field and the
    // other controls exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Input is cut to its first 120 characters, so pasting 130 characters keeps only the first
        // 120; the field stays single-line.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channels_title)) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )

        // Editing the URL directly and uploading a file both feed the same avatarUrl state that
        // onSave later sends.
        MixChannelAvatarEditor(
            avatarUrl = avatarUrl,
            isUploading = isUploading,
            onAvatarUrlChange = { avatarUrl = it },
            onUploadStart = {
                isUploading = true
                try {
                    uploadFile(it)
                } finally {
                    // Runs whether uploadFile returns or throws, so a failed upload still clears
                    // the flag and re-enables saving.
                    isUploading = false
                }
            }
        )

        MixCategoryDropdown(
            category = category,
            onCategoryChange = { category = it }
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(R.string.mix_channels_language), 
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only these three codes can be chosen. If the channel's stored language is
                // another code, no chip shows as selected and that code is saved unchanged unless
                // the user taps a chip.
                listOf("ar", "en", "de").forEach { code ->
                    FilterChip(
                        selected = language == code,
                        onClick = { language = code },
                        label = { Text(nativeLanguageLabel(code)) },
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        }

        // Edits the channel's topic, capped at 800 characters; this value is what onSave receives
        // in its about position.
        OutlinedTextField(
            value = topic,
            onValueChange = { topic = it.take(800) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channels_topic)) },
            minLines = 4,
            shape = RoundedCornerShape(14.dp)
        )

        // Adds 12dp on top of the column's 16dp spacing, giving a 28dp gap above the save button.
        Spacer(Modifier.height(12.dp))
        
        // Gradient Save Button
        val canSave = title.isNotBlank() && !isUploading

        // Sends the current local state; the fields are not reset afterwards, so they keep showing
        // the submitted values.
        Button(
            onClick = { onSave(title, language, category, avatarUrl, topic) },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .shadow(
                    elevation = 8.dp, 
                    shape = RoundedCornerShape(18.dp), 
                    spotColor = Color(0xFF00C853)
                ),
            enabled = canSave,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(Color(0xFF009688), Color(0xFF0088CC)))
                ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.mix_channels_manage_save), 
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Case-insensitive, so "AR" also maps to the Arabic label; any code other than ar or de, including
 * an unknown one, is labelled English.
 */
private fun nativeLanguageLabel(language: String) = when (language.lowercase()) {
    "ar" -> "العربية"
    "de" -> "Deutsch"
    else -> "English"
}
