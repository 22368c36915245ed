/*
 * Compose pieces for a nickname dialog and a room invite dialog, all driven by MutableState
 * objects that the caller owns. Fields write user input into those states, and buttons read them,
 * call ChatViewModel and then clear the visibility flag. In the invite flow, every edit to the
 * typed names empties the picked list, so sending usually re-parses the typed text.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun nicknameField(nickname: MutableState<String>) {
    OutlinedTextField(
        value = nickname.value,
        onValueChange = {
            nickname.value = it.take(48)
        },
        label = { Text("工作坊暱稱") },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun saveNicknameButton(
    model: ChatViewModel,
    nickname: MutableState<String>,
    showNickname: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            model.changeNickname(nickname.value)
            showNickname.value = false
        }
    ) {
        Text("儲存")
    }
}

@Composable
private fun cancelNicknameButton(showNickname: MutableState<Boolean>) {
    // Cancel only hides the dialog and leaves the typed nickname in its state.
    TextButton(onClick = { showNickname.value = false }) {
        Text("取消")
    }
}

private fun hideInviteDialog(showInvite: MutableState<Boolean>) {
    showInvite.value = false
}

@Composable
private fun inviteFields(
    draftInvitees: MutableState<String>,
    invitees: MutableState<List<String>>,
    inviteReason: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = draftInvitees.value,
            onValueChange = { input ->
                // Normalizes the typed names, unless the edit deletes text, so backspace can remove
                // a separator, and drops any earlier picked invitees
                draftInvitees.value = if (input.length < draftInvitees.value.length) input else input
                    .split(',', '\n', ';')
                    .joinToString(", ") { displayUserName(it.trim()) }
                invitees.value = emptyList()
            },
            label = { Text("工作坊代號，最多 30 個") },
            supportingText = { Text("可用逗號、分號或換行分隔") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 3,
            minLines = 1,
        )
        OutlinedTextField(
            value = inviteReason.value,
            onValueChange = { inviteReason.value = it.take(180) },
            label = { Text("邀請說明（選填）") },
            supportingText = { Text("例如：歡迎加入 AAA 工作坊") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 4,
            minLines = 2,
        )
    }
}

@Composable
private fun inviteButton(
    model: ChatViewModel,
    invitees: MutableState<List<String>>,
    draftInvitees: MutableState<String>,
    inviteReason: MutableState<String>,
    showInvite: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            // Falls back to the typed names when no invitees were picked
            val targets = invitees.value.ifEmpty {
                // The ", " joiner produces comma-separated text, and trim removes the space after
                // each comma. Blank entries are dropped, so "a, b, " gives two targets.
                draftInvitees.value.split(',', '\n', ';')
                    .map { displayUserName(it.trim()) }
                    .filter(String::isNotBlank)
            }
            targets.forEach { model.inviteToRoom(it, inviteReason.value) }
            showInvite.value = false
            draftInvitees.value = ""
            inviteReason.value = ""
            invitees.value = emptyList()
        }
    ) {
        Text("送出邀請")
    }
}
