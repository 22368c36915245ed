package org.zentadex.talk24.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.components.Talk24BrandHeader

/**
 * The languages offered on the login screen, in menu order: setting code, short label for the
 * button, full name for the menu. The codes are the ones LoginViewModel.toggleLanguage cycles
 * through.
 */
private val loginLanguages = listOf(
    Triple("ar", R.string.language_ar, R.string.language_arabic),
    Triple("de", R.string.language_de, R.string.language_german),
    Triple("en", R.string.language_en, R.string.language_english),
)

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onRegister: () -> Unit
) {
    val appSettings by viewModel.appSettings.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val globalError by viewModel.globalError.collectAsStateWithLifecycle()
    // The state set has no separate "connecting" value: Connected is the step after the socket
    // opens and before authentication succeeds, so it is the one shown as in progress.
    val isConnecting = connectionState is XmppManager.ConnectionState.Connected
    val canLogin = !isConnecting && viewModel.jid.isNotBlank() && viewModel.password.isNotBlank()

    // Auto-login runs at most once per screen, and only from a disconnected state: a failed
    // attempt (Error) is left for the user to retry by hand. login() connects with the view
    // model's fields and saves them back as the stored credentials, so it waits until the view
    // model holds the stored ones (it loads them asynchronously); otherwise an early call would
    // overwrite them with blanks or with whatever was typed. Leaving this screen after
    // authentication is MainActivity's navigation effect.
    var autoLoginStarted by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(appSettings, connectionState, viewModel.jid, viewModel.password) {
        if (!autoLoginStarted &&
            appSettings.autoLogin &&
            appSettings.lastUsername.isNotBlank() &&
            appSettings.lastPassword.isNotBlank() &&
            viewModel.jid.trim() == appSettings.lastUsername &&
            viewModel.password == appSettings.lastPassword &&
            connectionState is XmppManager.ConnectionState.Disconnected
        ) {
            autoLoginStarted = true
            viewModel.login()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LoginLanguageMenu(
            currentLanguage = appSettings.uiLanguage,
            onLanguageSelected = { viewModel.setLanguage(it) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Talk24BrandHeader(subtitle = stringResource(R.string.app_spirit_subtitle))
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = viewModel.jid,
                onValueChange = { viewModel.jid = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.jid_label)) },
                placeholder = { Text(stringResource(R.string.jid_example)) },
                leadingIcon = { Icon(Icons.Filled.Badge, contentDescription = null) },
                singleLine = true,
                enabled = !isConnecting,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
            )

            OutlinedTextField(
                value = viewModel.password,
                onValueChange = { viewModel.password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.password_label)) },
                leadingIcon = { Icon(Icons.Filled.VpnKey, contentDescription = null) },
                singleLine = true,
                enabled = !isConnecting,
                shape = RoundedCornerShape(12.dp),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (canLogin) { autoLoginStarted = true; viewModel.login() } })
            )

            globalError?.let { error ->
                LoginErrorCard(message = error, onDismiss = { viewModel.clearRegistrationState() })
            }

            viewModel.forgotPasswordMessage?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Button(
                // The login stores the credentials with autoLogin on; the flag keeps the auto-login
                // effect above from connecting a second time with them.
                onClick = { autoLoginStarted = true; viewModel.login() },
                enabled = canLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                if (isConnecting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.login_button), fontWeight = FontWeight.Bold)
                }
            }

            OutlinedButton(
                onClick = onRegister,
                enabled = !isConnecting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.register_button))
            }

            // forgotPassword() reports a blank username itself, through the global error.
            TextButton(onClick = { viewModel.forgotPassword() }, enabled = !isConnecting) {
                Text(stringResource(R.string.forgot_password_button))
            }
        }
    }
}

/**
 * The button shows the current language's short label; the menu lists the full names.
 */
@Composable
private fun LoginLanguageMenu(
    currentLanguage: String,
    onLanguageSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // Any code outside the list (the setting defaults to "ar") is shown as the first entry.
    val current = loginLanguages.firstOrNull { it.first == currentLanguage } ?: loginLanguages.first()

    Box(modifier = modifier) {
        TextButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.Language, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(current.second))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            loginLanguages.forEach { (code, _, nameRes) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(nameRes),
                            fontWeight = if (code == current.first) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        expanded = false
                        onLanguageSelected(code)
                    }
                )
            }
        }
    }
}

/**
 * The view model's global error, shown inline on the login and register screens. Dismissing it
 * clears the error through the view model.
 */
@Composable
internal fun LoginErrorCard(
    message: String,
    onDismiss: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close_cd))
            }
        }
    }
}
