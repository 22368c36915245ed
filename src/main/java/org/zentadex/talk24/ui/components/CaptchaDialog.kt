/*
 * Shows a modal dialog with a captcha image and a single-line text field. What the user types is
 * kept in state that only this composable holds, so the caller sees it only when Confirm passes it
 * to onConfirm. Cancel and an outside dismiss request both call onDismiss. Nothing here hides the
 * dialog, so the caller must stop composing it after either callback.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

@Composable
fun CaptchaDialog(
    imageBitmap: ImageBitmap,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The typed text survives recomposition but starts empty again if the dialog leaves
    // composition and comes back.
    val input = remember { mutableStateOf("") }

    // Back presses and taps outside go to the same onDismiss as Cancel. Confirm is enabled only
    // when the text has a non-whitespace character, so "  " keeps it disabled, while " ab " is
    // passed on untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(input.value) }, enabled = input.value.isNotBlank()) {
                Text(stringResource(R.string.dialog_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.captcha_title))
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.captcha_hint))
                // The image box is fixed at 80dp tall and spans the full width, and Image's
                // default scaling fits the bitmap inside it without distortion.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "Captcha",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp),
                )
                // Each edit is written into input, which also re-evaluates whether the Confirm
                // button is enabled.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.captcha_label)) },
                    singleLine = true,
                )
            }
        },
    )
}
