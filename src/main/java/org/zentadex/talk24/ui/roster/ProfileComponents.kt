package org.zentadex.talk24.ui.roster

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ProfileInterests

/** The profile screen's translucent card; its content is padded 18 dp. */
@Composable
fun GlassyProfileCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(18.dp)) { content() }
    }
}

/** An icon, a small label and its value on one line. */
@Composable
fun ProfileInfoRow(icon: ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ProfileCardTitle(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
    }
}

private val presenceModes = listOf(
    Presence.Mode.available to R.string.mode_available,
    Presence.Mode.chat to R.string.mode_chat,
    Presence.Mode.away to R.string.mode_away,
    Presence.Mode.xa to R.string.mode_xa,
    Presence.Mode.dnd to R.string.mode_dnd,
)

/** Own presence: the saved mode and status, or chips and a status field while editing. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfilePresenceCard(
    currentPresence: Presence,
    isEditing: Boolean,
    editPresenceMode: Presence.Mode,
    editStatusText: String,
    onModeChange: (Presence.Mode) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    GlassyProfileCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileCardTitle(Icons.Default.Person, stringResource(R.string.profile_presence_title))
            if (isEditing) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    presenceModes.forEach { (mode, label) ->
                        FilterChip(selected = editPresenceMode == mode, onClick = { onModeChange(mode) }, label = { Text(stringResource(label)) })
                    }
                }
                OutlinedTextField(
                    value = editStatusText,
                    onValueChange = onStatusChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.status_text_label)) },
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                )
            } else {
                val mode = currentPresence.mode ?: Presence.Mode.available
                val modeLabel = presenceModes.firstOrNull { it.first == mode }?.second ?: R.string.mode_available
                ProfileInfoRow(Icons.Default.Person, stringResource(R.string.my_status_label), stringResource(modeLabel))
                Text(
                    currentPresence.status?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_no_status),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** The bio, or its edit field. */
@Composable
fun ProfileAboutCard(myBio: String, isEditing: Boolean, editBio: String, onBioChange: (String) -> Unit) {
    GlassyProfileCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileCardTitle(Icons.Default.Info, stringResource(R.string.profile_about_title))
            if (isEditing) {
                OutlinedTextField(
                    value = editBio,
                    onValueChange = onBioChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.bio_label)) },
                    shape = RoundedCornerShape(12.dp),
                    minLines = 2,
                )
            } else {
                Text(myBio.ifBlank { stringResource(R.string.profile_no_bio) }, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Gender, birth date and interests; chips and number fields while editing. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileIdentityCard(
    isEditing: Boolean,
    gender: String,
    birthDay: String,
    birthMonth: String,
    birthYear: String,
    interests: List<String>,
    onGenderChange: (String) -> Unit,
    onBirthDayChange: (String) -> Unit,
    onBirthMonthChange: (String) -> Unit,
    onBirthYearChange: (String) -> Unit,
    onInterestToggle: (String) -> Unit,
) {
    val genders = listOf("male" to R.string.gender_male, "female" to R.string.gender_female)
    val notSet = stringResource(R.string.profile_not_set)
    GlassyProfileCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileCardTitle(Icons.Default.Person, stringResource(R.string.profile_identity_title))
            if (isEditing) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    genders.forEach { (value, label) ->
                        FilterChip(selected = gender == value, onClick = { onGenderChange(value) }, label = { Text(stringResource(label)) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                    OutlinedTextField(birthDay, onBirthDayChange, Modifier.weight(1f), label = { Text(stringResource(R.string.register_birth_day_label)) }, keyboardOptions = number, singleLine = true)
                    OutlinedTextField(birthMonth, onBirthMonthChange, Modifier.weight(1f), label = { Text(stringResource(R.string.register_birth_month_label)) }, keyboardOptions = number, singleLine = true)
                    OutlinedTextField(birthYear, onBirthYearChange, Modifier.weight(1.4f), label = { Text(stringResource(R.string.register_birth_year_label)) }, keyboardOptions = number, singleLine = true)
                }
            } else {
                val genderLabel = genders.firstOrNull { it.first == gender }?.second
                ProfileInfoRow(Icons.Default.Person, stringResource(R.string.profile_gender_title), genderLabel?.let { stringResource(it) } ?: notSet)
                val date = if (birthDay.isNotBlank() && birthMonth.isNotBlank() && birthYear.isNotBlank()) "$birthDay/$birthMonth/$birthYear" else notSet
                ProfileInfoRow(Icons.Default.Cake, stringResource(R.string.profile_birth_date_title), date)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProfileInterests.getAll().filter { isEditing || it.id in interests }.forEach { interest ->
                    FilterChip(
                        selected = interest.id in interests,
                        onClick = { onInterestToggle(interest.id) },
                        enabled = isEditing,
                        label = { Text(stringResource(interest.labelRes)) },
                    )
                }
            }
        }
    }
}

/** The app language, chosen among the three the app ships. */
@Composable
fun ProfileLanguageCard(uiLanguage: String, isEditing: Boolean, onLanguageChange: (String) -> Unit) {
    val languages = listOf("en" to R.string.language_english, "ar" to R.string.language_arabic, "de" to R.string.language_german)
    GlassyProfileCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileCardTitle(Icons.Default.Language, stringResource(R.string.profile_language_title))
            if (isEditing) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    languages.forEach { (code, label) ->
                        FilterChip(selected = uiLanguage == code, onClick = { onLanguageChange(code) }, label = { Text(stringResource(label)) })
                    }
                }
            } else {
                val label = languages.firstOrNull { it.first == uiLanguage }?.second
                Text(label?.let { stringResource(it) } ?: uiLanguage, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Asks for the current password and the new one twice; [onConfirm] gets all three as typed and
 * [message] is the last result the view model reported.
 */
@Composable
fun ChangePasswordDialog(onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit, message: String?) {
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.change_password_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    Triple(oldPassword, R.string.current_password_label) { v: String -> oldPassword = v },
                    Triple(newPassword, R.string.new_password_label) { v: String -> newPassword = v },
                    Triple(confirmPassword, R.string.confirm_new_password_label) { v: String -> confirmPassword = v },
                ).forEach { (value, label, onChange) ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = onChange,
                        label = { Text(stringResource(label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (message != null) {
                    Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(oldPassword, newPassword, confirmPassword) }) { Text(stringResource(R.string.save_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_button)) }
        },
    )
}
