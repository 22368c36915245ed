/*
 * Renders a server-supplied data form (Smack `DataForm`) as a scrollable Compose screen and turns
 * the user's edits back into a map from field name to values. `AdHocForm` seeds two snapshot maps
 * from the form's fields, both keyed by field name: one holds strings for text, list and JID
 * fields, the other holds booleans for bool fields. `FormFieldItem` draws each visible field from
 * those maps and writes edits back through callbacks. When a button is pressed, `gatherAnswers`
 * reads the same maps and passes the result to `onNext` or `onComplete`. Server text and typed
 * text both pass through `fixTransportText`, and the `localized*` helpers swap known field names,
 * labels and option values for string resources.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.ListMultiFormField
import org.jivesoftware.smackx.xdata.ListSingleFormField
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.R

/**
 * Holds all of its state in `remember(form)` blocks, so passing a different `DataForm` instance
 * throws away the user's edits and reseeds from the new form's values. Multi-valued fields are
 * kept as one newline-joined string rather than a list. The checkbox list, the text field and
 * `gatherAnswers` all rely on that newline convention to read and write the same entry.
 */
@Composable
fun AdHocForm(
    form: DataForm,
    onNext: (Map<String, List<String>>) -> Unit,
    onComplete: (Map<String, List<String>>) -> Unit,
    onCancel: () -> Unit
) {
    // Identify if this is a room configuration form
    val isRoomConfig = remember(form) {
        form.fields.any { safeFieldName(it).startsWith("") }
    }

    // Map to store current field values. We initialize this with either provided value or default.
    val fieldValues = remember(form) {
        // Every field with a readable name gets an entry here, except fixed and hidden fields.
        // Bool fields also get their text value here, though `booleanValues` is what drives their
        // switch. For multi-valued fields, values "x" and "y" become the single string "x\ny".
        mutableStateMapOf<String, String>().apply {
            form.fields.forEach { field ->
                val fieldName = safeFieldName(field)
                // `safeFieldName` yields an empty string when the name can't be read. Such fields
                // get no state here and are later left out of the answers too.
                if (fieldName.isBlank()) {
                    return@forEach
                }
                // Fixed and hidden fields get no editable value
                if (field.type != FormField.Type.fixed && field.type != FormField.Type.hidden) {
                    // A `list_single` field with no current value falls back to its first option,
                    // so options ["a","b"] seed "a". That default is then submitted even if the
                    // user never opens the dropdown.
                    val value = if (field.type == FormField.Type.list_single) {
                        val singleField = field.ifPossibleAs(ListSingleFormField::class.java)
                        field.firstValue
                            ?: singleField?.options?.firstOrNull()?.valueString
                            ?: ""
                    } else if (
                        field.type == FormField.Type.list_multi ||
                        field.type == FormField.Type.text_multi ||
                        field.type == FormField.Type.jid_multi
                    ) {
                        // Each value is repaired before joining, and the joined text is repaired
                        // once more.
                        fixTransportText(field.valuesAsString.joinToString("\n") { fixTransportText(it) })
                    } else {
                        fixTransportText(field.firstValue.orEmpty())
                    }
                    put(fieldName, value)
                }
            }
        }
    }

    // Bool fields get their own map. `toBoolean` yields true only for "true" in any letter case,
    // so any other text, or a missing value, starts the switch off.
    val booleanValues = remember(form) {
        mutableStateMapOf<String, Boolean>().apply {
            form.fields.forEach { field ->
                val fieldName = safeFieldName(field)
                if (fieldName.isNotBlank() && field.type == FormField.Type.bool) {
                    put(fieldName, field.firstValue?.toBoolean() ?: false)
                }
            }
        }
    }

    // Filter out fields we don't want to show in the UI
    val visibleFields = remember(form) {
        // Hides any field whose label mentions both "public" and "room"; the third test already
        // covers the two exact phrases. Filtering only affects display. `gatherAnswers` walks
        // `form.fields`, so seeded values of hidden-from-view fields are still submitted.
        form.fields.filter { field ->
            val fieldName = safeFieldName(field).lowercase()
            val label = field.label?.lowercase().orEmpty()
            fieldName != "" &&
                !(label.contains("public room") ||
                    label.contains("make room public") ||
                    (label.contains("public") && label.contains("room")))
        }
    }

    // The whole form sits in one vertically scrolling column, so every field is composed at once
    // rather than lazily.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // The title shows only when the server sends a non-blank one. The first matching branch
        // wins, and the room-config test comes before the lowercase substring checks. For example,
        // a title of "Send Announcement to All Users" shows the `admin_cmd_announce` resource; an
        // unmatched title is shown after repair.
        form.title?.takeIf { it.isNotBlank() }?.let { title ->
            Text(
                text = when {
                    isRoomConfig -> stringResource(R.string.room_config_panel_title)
                    title.lowercase().contains("announcement") -> stringResource(R.string.admin_cmd_announce)
                    title.lowercase().contains("edit platform role") -> stringResource(R.string.platform_role_editor_title)
                    title.lowercase().contains("motd") -> stringResource(R.string.admin_cmd_set_motd)
                    else -> fixTransportText(title)
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Any instruction containing that exact English phrase (case-sensitive) is replaced by the
        // `subject_editor_hint` resource. Other instructions are shown raw, without
        // `fixTransportText`.
        form.instructions?.forEach { instruction ->
            val displayInstruction = if (instruction.contains("Fill out this form")) {
                stringResource(R.string.subject_editor_hint)
            } else {
                instruction
            }
            Text(
                text = displayInstruction,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Exactly one help card is shown, chosen by the same `isRoomConfig` flag that decides
        // whether the Next button exists.
        if (isRoomConfig) {
            RoomConfigurationHelpCard()
            Spacer(modifier = Modifier.height(16.dp))
        } else {
            AdminCommandHelpCard()
            Spacer(modifier = Modifier.height(16.dp))
        }

        visibleFields.forEach { field ->
            val fieldName = safeFieldName(field)
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                )
            ) {
                // The field's value and checked state are read from the shared maps on every
                // recomposition. Typed text goes through the same repair as server text, so a
                // percent or backslash-hex sequence the user enters is decoded as it is typed.
                FormFieldItem(
                    field = field,
                    value = fieldValues[fieldName].orEmpty(),
                    checked = booleanValues[fieldName] ?: false,
                    onValueChange = { if (fieldName.isNotBlank()) fieldValues[fieldName] = fixTransportText(it) },
                    onCheckedChange = { if (fieldName.isNotBlank()) booleanValues[fieldName] = it }
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = onCancel) {
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // The Next button exists only for non-room-config forms. Both buttons call
                // `gatherAnswers` at click time, so they submit whatever the maps hold at that
                // moment.
                if (!isRoomConfig) {
                    Button(onClick = {
                        val results = gatherAnswers(form, booleanValues, fieldValues)
                        onNext(results)
                    }) {
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                }

                Button(onClick = {
                    val results = gatherAnswers(form, booleanValues, fieldValues)
                    onComplete(results)
                }) {
                }
            }
        }
    }
}

/**
 * Builds the answer map by walking every field of the form, including fixed, hidden and
 * filtered-out ones, and skipping only unreadable names. A field with no entry in `fieldValues`
 * (fixed or hidden) is answered with a single empty string.
 */
private fun gatherAnswers(
    form: DataForm,
    booleanValues: SnapshotStateMap<String, Boolean>,
    fieldValues: SnapshotStateMap<String, String>
): Map<String, List<String>> {
    val results = mutableMapOf<String, List<String>>()

    form.fields.forEach { field ->
        val fieldName = safeFieldName(field)
        val value = fieldValues[fieldName].orEmpty()
        if (fieldName.isNotBlank()) {
            // Multi-valued types are split on newlines, trimmed, and stripped of blank lines, so
            // "a\n  \n b " becomes ["a","b"]. Every other type submits its text as a one-element
            // list.
            val values = when (field.type) {
                FormField.Type.list_multi,
                FormField.Type.text_multi,
                FormField.Type.jid_multi -> value
                    .split("\n")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                else -> listOf(value)
            }
            results[fieldName] = values
        }
    }

    // Default the role list when the form leaves it empty
    if (results[""].isNullOrEmpty()) {
        results[""] = listOf("moderator", "participant", "visitor")
    }

    // Booleans are applied last, so for a bool field they overwrite the text entry written above.
    // Each is sent as "true" or "false".
    booleanValues.forEach { (name, value) ->
        results[name] = listOf(value.toString())
    }

    return results
}

/**
 * Draws one field as a controlled component. It shows the `value` and `checked` passed in and
 * reports edits only through the two callbacks. The only state it owns is the dropdown's expanded
 * flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FormFieldItem(
    field: FormField,
    value: String,
    checked: Boolean,
    onValueChange: (String) -> Unit,
    onCheckedChange: (Boolean) -> Unit
) {
    // Hidden fields draw nothing and fixed fields draw only their label, never their value. Both
    // return before the label-and-control column is built.
    if (field.type == FormField.Type.hidden || field.type == FormField.Type.fixed) {
        // Fixed fields show only their label; hidden fields show nothing
        if (field.type == FormField.Type.fixed) {
            val fixedValue = field.label ?: ""
            Text(
                text = when {
                    // Label matching here ignores letter case. Any other fixed label is shown as
                    // sent, without repair.
                    fixedValue.equals("Arguments", ignoreCase = true) -> stringResource(R.string.admin_form_arguments)
                    fixedValue.equals("Clustering", ignoreCase = true) -> stringResource(R.string.admin_form_clustering)
                    else -> fixedValue
                },
                style = MaterialTheme.typography.labelSmall
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val fieldName = safeFieldName(field)
        // A missing or blank label falls back to the field name. Either way the result may then be
        // replaced by a resource in `localizedFieldLabel`.
        val rawLabel = field.label?.takeIf { it.isNotBlank() }?.let(::fixTransportText) ?: fieldName
        val label = localizedFieldLabel(fieldName, rawLabel)
        
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        
        // The field type picks the control. Any type not listed falls through to a plain text
        // field.
        when (field.type) {
            FormField.Type.list_multi -> {
                val multiField = field.ifPossibleAs(ListMultiFormField::class.java)
                val options = multiField?.options.orEmpty()
                // The selection is rebuilt from the newline string on each recomposition. `toSet`
                // keeps insertion order and `+` appends, so with "a\nb", ticking "c" gives
                // "a\nb\nc" and then unticking "a" gives "b\nc".
                val selected = value.split("\n").map { it.trim() }.filter { it.isNotBlank() }.toSet()
                options.forEach { option ->
                    val optionValue = option.valueString
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = optionValue in selected,
                            onCheckedChange = { isChecked ->
                                val updated = if (isChecked) {
                                    selected + optionValue
                                } else {
                                    selected - optionValue
                                }
                                if (fieldName != "" || updated.isNotEmpty()) {
                                    onValueChange(updated.joinToString("\n"))
                                }
                            }
                        )
                        // The option label is repaired but only shown when `localizedOptionLabel`
                        // has no resource for the option's value.
                        Text(text = localizedOptionLabel(option.label?.let(::fixTransportText), optionValue))
                    }
                }
            }
            // The switch reads from `booleanValues`, not from the text value, and writes straight
            // back to it.
            FormField.Type.bool -> {
                Switch(
                    checked = checked,
                    onCheckedChange = onCheckedChange
                )
            }
            // Masking is visual only; the entered text is still held and submitted as plain text.
            FormField.Type.text_private -> {
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
            }
            FormField.Type.list_single -> {
                val singleField = field.ifPossibleAs(ListSingleFormField::class.java)
                val options = singleField?.options.orEmpty()
                // The expanded flag is remembered per field name, so each dropdown opens and
                // closes independently.
                var expanded by remember(fieldName) { mutableStateOf(false) }
                // The stored value is matched exactly against option values. If nothing matches,
                // the raw value is shown, localized where a resource exists.
                val selectedOption = options.find { it.valueString == value }
                val displayText = localizedOptionLabel(
                    selectedOption?.label?.let(::fixTransportText),
                    selectedOption?.valueString ?: value
                )
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The field is read-only with a no-op `onValueChange`. `PrimaryNotEditable`
                    // makes a tap on it toggle the menu instead of opening the keyboard.
                    OutlinedTextField(
                        value = displayText,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable),
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        },
                        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        options.forEach { option ->
                            val optionValue = option.valueString
                            // Selecting an item stores the option's value, not its label, then
                            // closes the menu.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = localizedOptionLabel(
                                            option.label?.let(::fixTransportText),
                                            optionValue
                                        )
                                    )
                                },
                                onClick = {
                                    onValueChange(optionValue)
                                    expanded = false
                                }
                            )
                        }
                    }
                }
            }
            else -> {
                // `text_single`, `text_multi`, `jid_single`, `jid_multi` and any other type land
                // here. `OutlinedTextField` is multi-line by default, so multi types are edited
                // one value per line.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        val rawDescription = field.description
        // Known field names get a resource description even when the server sends none. Otherwise
        // the repaired server description is used, and a blank result is not shown.
        val description = localizedFieldDescription(fieldName, rawDescription?.let(::fixTransportText))
        if (description.isNotBlank()) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun RoomConfigurationHelpCard() {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f)
        )
    ) {
    }
}

@Composable
private fun AdminCommandHelpCard() {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.38f)
        )
    ) {
    }
}

/**
 * Reading `fieldName` is wrapped because any throwable from it is caught here. Both a failure and
 * a null name become an empty string, which callers treat as "no usable field".
 */
private fun safeFieldName(field: FormField): String {
    return runCatching { field.fieldName }.getOrNull().orEmpty()
}

@Composable
private fun localizedFieldLabel(fieldName: String, label: String): String {
    val fieldKey = fieldName.lowercase()
    val rawLabel = label.lowercase()
    return when (fieldKey) {
        "" -> stringResource(R.string.field_label_roomname)
        "",
        "" -> stringResource(R.string.field_label_roomdesc)
        "",
        "" -> stringResource(R.string.field_label_room_language)
        "" -> stringResource(R.string.field_label_allowinvites)
        "" -> stringResource(R.string.field_label_allow_query_users)
        "" -> stringResource(R.string.field_label_presencebroadcast)
        "" -> stringResource(R.string.field_label_public)
        "" -> stringResource(R.string.field_label_persistent)
        "" -> stringResource(R.string.field_label_membersonly)
        "" -> stringResource(R.string.field_label_moderated)
        "" -> stringResource(R.string.field_label_changesubject)
        "" -> stringResource(R.string.field_label_allowpm)
        "" -> stringResource(R.string.field_label_maxusers)
        "" -> stringResource(R.string.field_label_whois)
        "message_mode" -> stringResource(R.string.field_label_text_policy_mode)
        "filter_chat" -> stringResource(R.string.field_label_text_policy_chat)
        "filter_groupchat" -> stringResource(R.string.field_label_text_policy_groupchat)
        "normalize_obfuscation" -> stringResource(R.string.field_label_text_policy_obfuscation)
        "blocked_words" -> stringResource(R.string.field_label_text_policy_blocked)
        "allowed_phrases" -> stringResource(R.string.field_label_text_policy_allowed)
        else -> when {
            // The field-name test comes before all label tests, so a field whose name mentions
            // password or secret gets the password label whatever the server labels it.
            fieldKey.contains("password") || fieldKey.contains("secret") -> stringResource(R.string.field_label_password)
            rawLabel.contains("subject") -> stringResource(R.string.field_label_subject)
            rawLabel.contains("body") -> stringResource(R.string.field_label_body)
            rawLabel.contains("room title") || rawLabel.contains("roomname") -> stringResource(R.string.field_label_roomname)
            rawLabel.contains("description") -> stringResource(R.string.field_label_roomdesc)
            rawLabel.contains("persistent") -> stringResource(R.string.field_label_persistent)
            rawLabel.contains("public") -> stringResource(R.string.field_label_public)
            rawLabel.contains("maxusers") || rawLabel.contains("maximum number") -> stringResource(R.string.field_label_maxusers)
            rawLabel.contains("whois") || rawLabel.contains("present real") -> stringResource(R.string.field_label_whois)
            rawLabel.contains("password") || rawLabel.contains("secret") -> stringResource(R.string.field_label_password)
            rawLabel.contains("members-only") || rawLabel.contains("membersonly") -> stringResource(R.string.field_label_membersonly)
            rawLabel.contains("moderated") -> stringResource(R.string.field_label_moderated)
            rawLabel.contains("changesubject") -> stringResource(R.string.field_label_changesubject)
            rawLabel.contains("allowpm") || rawLabel.contains("send private") -> stringResource(R.string.field_label_allowpm)
            // Whole-label equality for short words such as "host", "amount", "price", "agent",
            // "title" and "kind" stops them from matching inside longer labels.
            rawLabel.contains("virtual host") || rawLabel == "host" -> stringResource(R.string.field_label_virtual_host)
            rawLabel.contains("target username") || rawLabel.contains("target user") -> stringResource(R.string.field_label_target_user)
            rawLabel.contains("product id") -> stringResource(R.string.field_label_product_id)
            rawLabel.contains("product type") -> stringResource(R.string.field_label_product_type)
            rawLabel.contains("coins amount") || rawLabel == "amount" -> stringResource(R.string.field_label_coins_amount)
            rawLabel.contains("coins price") || rawLabel == "price" -> stringResource(R.string.field_label_coins_price)
            rawLabel.contains("duration value") -> stringResource(R.string.field_label_duration_value)
            rawLabel.contains("duration unit") -> stringResource(R.string.field_label_duration_unit)
            // This must stay after the two specific duration checks: "Duration unit" stops at
            // `duration_unit`, while a bare "Duration" reaches this line.
            rawLabel.contains("duration") -> stringResource(R.string.field_label_duration)
            rawLabel.contains("payload") -> stringResource(R.string.field_label_payload)
            rawLabel.contains("enabled") -> stringResource(R.string.field_label_enabled)
            rawLabel.contains("reason") -> stringResource(R.string.field_label_reason)
            rawLabel.contains("agency code") -> stringResource(R.string.field_label_agency_code)
            rawLabel.contains("agency balance") -> stringResource(R.string.field_label_agency_balance)
            rawLabel.contains("agency status") -> stringResource(R.string.field_label_agency_status)
            rawLabel.contains("agent username") || rawLabel == "agent" -> stringResource(R.string.field_label_agent_username)
            rawLabel.contains("note") -> stringResource(R.string.field_label_note)
            // This is a plain substring test, so any label containing "role" that reaches this
            // line gets the role label, including "Edit platform role".
            rawLabel.contains("role") -> stringResource(R.string.field_label_role)
            rawLabel.contains("permission") -> stringResource(R.string.platform_role_permissions_title)
            rawLabel.contains("") -> stringResource(R.string.field_label_jid)
            rawLabel == "title" -> stringResource(R.string.field_label_title)
            rawLabel.contains("entry message type") || rawLabel == "kind" -> stringResource(R.string.field_label_entry_kind)
            else -> label
        }
    }
}

@Composable
private fun localizedFieldDescription(fieldName: String, description: String?): String {
    return when (fieldName.lowercase()) {
        "muc#roomconfig_roomname" -> stringResource(R.string.field_desc_roomname)
        "muc#roomconfig_roomdesc",
        "muc#roominfo_description" -> stringResource(R.string.field_desc_roomdesc)
        "muc#roomconfig_membersonly" -> stringResource(R.string.field_desc_membersonly)
        "muc#roomconfig_changesubject" -> stringResource(R.string.field_desc_changesubject)
        "muc#roomconfig_allowpm" -> stringResource(R.string.field_desc_allowpm)
        "muc#roomconfig_allowinvites" -> stringResource(R.string.field_desc_allowinvites)
        "muc#roomconfig_allow_query_users" -> stringResource(R.string.field_desc_allow_query_users)
        "muc#roomconfig_presencebroadcast" -> stringResource(R.string.field_desc_presencebroadcast)
        "message_mode" -> stringResource(R.string.field_desc_text_policy_mode)
        "filter_chat" -> stringResource(R.string.field_desc_text_policy_chat)
        "filter_groupchat" -> stringResource(R.string.field_desc_text_policy_groupchat)
        "normalize_obfuscation" -> stringResource(R.string.field_desc_text_policy_obfuscation)
        "blocked_words" -> stringResource(R.string.field_desc_text_policy_blocked)
        "allowed_phrases" -> stringResource(R.string.field_desc_text_policy_allowed)
        else -> description.orEmpty()
    }
}

@Composable
private fun localizedOptionLabel(label: String?, value: String): String {
    return when (value.trim().lowercase()) {
        "none" -> stringResource(R.string.option_allowpm_none)
        "moderators" -> stringResource(R.string.option_allowpm_moderators)
        "participants" -> stringResource(R.string.option_allowpm_participants)
        "anyone" -> stringResource(R.string.option_allowpm_anyone)
        "moderator" -> stringResource(R.string.option_presence_moderator)
        "participant" -> stringResource(R.string.option_presence_participant)
        "visitor" -> stringResource(R.string.option_presence_visitor)
        "true" -> stringResource(R.string.option_enabled_true)
        "false" -> stringResource(R.string.option_enabled_false)
        "active" -> stringResource(R.string.option_status_active)
        "blocked" -> stringResource(R.string.option_status_blocked)
        "server_admin" -> stringResource(R.string.option_permission_server_admin)
        "platform_owner" -> stringResource(R.string.option_permission_platform_owner)
        "manager" -> stringResource(R.string.option_permission_manager)
        "store_manager" -> stringResource(R.string.option_permission_store_manager)
        "ads_manager" -> stringResource(R.string.option_permission_ads_manager)
        "billing" -> stringResource(R.string.option_permission_billing)
        "owner_assistant" -> stringResource(R.string.option_permission_owner_assistant)
        "recharge_agent" -> stringResource(R.string.option_permission_recharge_agent)
        "room_admin" -> stringResource(R.string.option_permission_room_admin)
        "custom" -> stringResource(R.string.option_permission_custom)
        "manage_text_policy" -> stringResource(R.string.permission_manage_text_policy)
        "manage_levels" -> stringResource(R.string.permission_manage_levels)
        "manage_products" -> stringResource(R.string.permission_manage_products)
        "manage_wallets" -> stringResource(R.string.permission_manage_wallets)
        "manage_crypto_recharge" -> stringResource(R.string.permission_manage_crypto_recharge)
        "recharge_coins" -> stringResource(R.string.permission_recharge_coins)
        "view_billing" -> stringResource(R.string.permission_view_billing)
        "send_ads" -> stringResource(R.string.permission_send_ads)
        "view_text_policy_audit" -> stringResource(R.string.permission_view_text_policy_audit)
        "manage_recharge_agencies" -> stringResource(R.string.permission_manage_recharge_agencies)
        "manage_entry_messages" -> stringResource(R.string.permission_manage_entry_messages)
        "manage_devices" -> stringResource(R.string.permission_manage_devices)
        "view_dashboard" -> stringResource(R.string.permission_view_dashboard)
        "view_admin_audit" -> stringResource(R.string.permission_view_admin_audit)
        "manage_room_audit" -> stringResource(R.string.permission_manage_room_audit)
        "monitor" -> stringResource(R.string.option_text_policy_monitor)
        "block" -> stringResource(R.string.option_text_policy_block)
        "off" -> stringResource(R.string.option_text_policy_off)
        "room_public" -> stringResource(R.string.product_type_room_public)
        "room_private" -> stringResource(R.string.product_type_room_private)
        "room_audit" -> stringResource(R.string.product_type_room_audit)
        "entry_message" -> stringResource(R.string.product_type_entry_message)
        "ad_silver" -> stringResource(R.string.product_type_ad_silver)
        "ad_gold" -> stringResource(R.string.product_type_ad_gold)
        "days" -> stringResource(R.string.option_duration_days)
        "months" -> stringResource(R.string.option_duration_months)
        "standard" -> stringResource(R.string.entry_message_card_title)
        "bronze" -> stringResource(R.string.entry_message_bronze_title)
        "silver" -> stringResource(R.string.entry_message_silver_title)
        "gold" -> stringResource(R.string.entry_message_gold_title)
        "vip" -> stringResource(R.string.entry_message_vip_title)
        "diamond" -> stringResource(R.string.entry_message_diamond_title)
        "staff" -> stringResource(R.string.entry_message_staff_title)
        "owner" -> stringResource(R.string.entry_message_owner_title)
        "system" -> stringResource(R.string.entry_message_system_title)
        else -> label?.takeIf { it.isNotBlank() } ?: value
    }
}

/**
 * Repairs text in three fixed steps: percent-decoding, backslash-hex decoding, then Latin-1/UTF-8
 * repair. Blank input is returned untouched.
 */
private fun fixTransportText(value: String): String {
    if (value.isBlank()) return value
    // Percent-decoding runs only when a '%' is present. `URLDecoder` then also turns '+' into a
    // space, so "a+b%20c" becomes "a b c" while "a+b" stays as is. A malformed sequence throws,
    // and the text is kept unchanged.
    val decodedTransport = if (value.contains('%')) {
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)
    } else {
        value
    }
    val decodedSlashEscapes = decodeBackslashHexUtf8(decodedTransport)
    return fixMojibakeUtf8(decodedSlashEscapes)
}

/**
 * Rebuilds the string as one UTF-8 byte sequence. Any exception returns the input unchanged.
 */
private fun decodeBackslashHexUtf8(value: String): String {
    if (!value.contains(Regex(""))) return value
    return runCatching {
        val bytes = mutableListOf<Byte>()
        var index = 0
        while (index < value.length) {
            // Only a backslash followed by two hex digits becomes a raw byte, so "\\41\\42" yields
            // "AB". A backslash that is followed by fewer than two characters, or by non-hex
            // characters, is kept as literal text.
            if (index + 2 < value.length && value[index] == '\\' && value[index + 1].isHexDigit() && value[index + 2].isHexDigit()) {
                bytes += value.substring(index + 1, index + 3).toInt(16).toByte()
                index += 3
            } else {
                // Literal characters are re-encoded to UTF-8 so escaped bytes and normal text can
                // be decoded together as one sequence.
                bytes += value[index].toString().toByteArray(StandardCharsets.UTF_8).toList()
                index += 1
            }
        }
        String(bytes.toByteArray(), StandardCharsets.UTF_8)
    }.getOrDefault(value)
}

/**
 * Returns the input unchanged unless it contains at least one of the listed characters. Otherwise
 * each character is reinterpreted as one Latin-1 byte and the bytes are decoded as UTF-8.
 */
private fun fixMojibakeUtf8(value: String): String {
    val suspiciousChars = "\u00c3\u00c2\u00d8\u00d9\u00d0\u00d1"
    if (value.none { it in suspiciousChars }) return value
    return runCatching {
        val decoded = String(value.toByteArray(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
        val decodedArabicCount = decoded.count { it.code in 0x0600..0x06FF }
        val originalArabicCount = value.count { it.code in 0x0600..0x06FF }
        // The decoded text is kept only if it has strictly more Arabic-block characters (U+0600 to
        // U+06FF) than the input. Otherwise the input is returned, even when decoding changed it.
        if (decodedArabicCount > originalArabicCount) decoded else value
    }.getOrDefault(value)
}

/**
 * Accepts only ASCII hex digits, in either letter case, for the backslash-escape scan.
 */
private fun Char.isHexDigit(): Boolean {
    return this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
