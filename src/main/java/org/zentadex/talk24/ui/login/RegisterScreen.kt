/*
 * Shows the account registration form and binds each field straight to properties on
 * LoginViewModel: every change is written back at once and every value is read back from the view
 * model, so the screen keeps no form state of its own beyond its scroll position. Only appSettings
 * and globalError are collected as lifecycle-aware state; appSettings supplies the language for
 * the terms and privacy links, and a non-null globalError shows an error card. The Register button
 * calls register(), and while isRegistering is true a progress row of the same height replaces it.
 * When registrationSuccess turns true, a dialog is drawn over the form, and closing it clears the
 * registration state and calls onBack. The fixed slot contents are top-level vals, so each
 * recomposition passes the same lambda instances.
 */
package org.zentadex.talk24.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.zentadex.talk24.R
import org.zentadex.talk24.data.AppDefaults
import org.zentadex.talk24.model.ProfileInterests
import org.zentadex.talk24.ui.components.Talk24AppBarTitle

/**
 * One instance shared by every composition of the screen, because it is a top-level val rather
 * than a lambda built inside RegisterScreen.
 */
private val registerAppBarTitleLambda: @Composable () -> Unit = {
    Talk24AppBarTitle(title = stringResource(id = R.string.register_button))
}

private val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

private val jidLabelLambda: @Composable () -> Unit = {
    Text(stringResource(id = R.string.jid_label))
}

private val jidExampleLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.jid_example)) }

/**
 * The tint is the theme's secondary colour at 60% alpha, the same tint used by the key and mail
 * icons.
 */
private val badgeIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Badge,
        null,
        tint = MaterialTheme.colorScheme.secondary.copy(alpha = 0.6f)
    )
}

private val passwordLabelLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.password_label)) }

private val vpnKeyIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Filled.VpnKey,
        null,
        tint = MaterialTheme.colorScheme.secondary.copy(alpha = 0.6f)
    )
}

private val recoveryEmailLabelLambda: @Composable () -> Unit = {
    Text(stringResource(id = R.string.recovery_email_label))
}

private val recoveryEmailHintLambda: @Composable () -> Unit = {
    Text(stringResource(id = R.string.recovery_email_optional_hint))
}

private val markEmailReadIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MarkEmailRead,
        null,
        tint = MaterialTheme.colorScheme.secondary.copy(
            alpha = 0.6f
        )
    )
}

private val recoveryEmailHelpLambda: @Composable () -> Unit = {
    Text(stringResource(id = R.string.recovery_email_register_help))
}

private val genderMaleLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.gender_male)) }

/**
 * A 16 dp check mark, passed only to a chip that is currently selected; the two lambdas below draw
 * the same icon.
 */
private val checkIcon182Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

private val genderFemaleLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.gender_female)) }

private val checkIcon190Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

private val checkIcon231Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

/**
 * The receiver is RowScope because TextButton lays out its content in a Row; the 18 dp icon and
 * the 6 dp gap sit before the label.
 */
private val articleButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Article,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(id = R.string.read_terms_button))
}

private val privacyButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.PrivacyTip,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(stringResource(id = R.string.read_privacy_button))
}

/**
 * Content of the success dialog's OK button, which also runs the dialog's close action.
 */
private val okButtonContentLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.ok_button),
        fontWeight = FontWeight.Bold
    )
}

private val registrationSuccessTitleLambda: @Composable () -> Unit = {
    Text(
        stringResource(id = R.string.registration_success_title),
        fontWeight = FontWeight.Black
    )
}

private val registrationSuccessBodyLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.registration_success_body)) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    viewModel: LoginViewModel,
    onBack: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Here
    // appSettings is used only for its uiLanguage in the two link URLs.
    val appSettings by viewModel.appSettings.collectAsStateWithLifecycle()
    // Null means no error; any other value is shown in the LoginErrorCard further down.
    val globalError by viewModel.globalError.collectAsStateWithLifecycle()
    // Read once per composition and used by the terms and privacy buttons to open their pages.
    val uriHandler = LocalUriHandler.current
    // register() returns without a message when either of these is blank, so the button waits
    // for both; every other check reports through the global error.
    val canRegister = !viewModel.isRegistering && viewModel.jid.isNotBlank() && viewModel.password.isNotBlank()
    // Read once per composition; the chip click handlers build the next collection from this value
    // instead of changing it in place.
    val selectedInterests = viewModel.registrationInterests

    // The Column applies the Scaffold insets first, then verticalScroll, then the 20/12 dp
    // margins, so the margins scroll with the content and the content never goes under the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = registerAppBarTitleLambda,
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIconLambda)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The value is stored exactly as typed, with no trimming here, and canRegister
            // rechecks it with isNotBlank on each recomposition.
            OutlinedTextField(
                value = viewModel.jid,
                onValueChange = { viewModel.jid = it },
                modifier = Modifier.fillMaxWidth(),
                label = jidLabelLambda,
                placeholder = jidExampleLambda,
                leadingIcon = badgeIconLambda,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )

            // PasswordVisualTransformation only masks what is drawn; viewModel.password still
            // holds the plain text.
            OutlinedTextField(
                value = viewModel.password,
                onValueChange = { viewModel.password = it },
                modifier = Modifier.fillMaxWidth(),
                label = passwordLabelLambda,
                leadingIcon = vpnKeyIconLambda,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )

            // Optional; register() sends it trimmed. Capped at 120 characters like the profile's
            // recovery field.
            OutlinedTextField(
                value = viewModel.registrationRecoveryEmail,
                onValueChange = { viewModel.registrationRecoveryEmail = it.take(120) },
                modifier = Modifier.fillMaxWidth(),
                label = recoveryEmailLabelLambda,
                placeholder = recoveryEmailHintLambda,
                leadingIcon = markEmailReadIconLambda,
                supportingText = recoveryEmailHelpLambda,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )

            // Heading for the gender and birth date inputs below it.
            Text(
                stringResource(R.string.register_profile_required_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Black
            )

            // register() accepts exactly "male" or "female".
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // If registrationGender is neither string (for example empty), both flags are
                // false and neither chip shows as selected.
                val isMale = viewModel.registrationGender == "male"
                val isFemale = viewModel.registrationGender == "female"
                // Tapping the chip that is already selected assigns the same value again, so once
                // a gender is chosen it can be switched but not cleared from this screen.
                FilterChip(
                    selected = isMale,
                    onClick = { viewModel.registrationGender = "male" },
                    label = genderMaleLambda,
                    leadingIcon = if (isMale) checkIcon182Lambda else null
                )
                FilterChip(
                    selected = isFemale,
                    onClick = { viewModel.registrationGender = "female" },
                    label = genderFemaleLambda,
                    leadingIcon = if (isFemale) checkIcon190Lambda else null
                )
            }

            // Digits only, with the lengths register() can parse and check: day and month up to
            // two digits, year up to four.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Non-digits are removed before the length cap, so letters never use up a slot:
                // pasting "1a2b3" gives "123" and then "12".
                OutlinedTextField(
                    value = viewModel.registrationBirthDay,
                    onValueChange = { viewModel.registrationBirthDay = it.filter { c -> c.isDigit() }.take(2) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.register_birth_day_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = viewModel.registrationBirthMonth,
                    onValueChange = { viewModel.registrationBirthMonth = it.filter { c -> c.isDigit() }.take(2) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.register_birth_month_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // The weights add up to 3.4, so the year field takes about 1.4/3.4, roughly 41%,
                // of the row width left after the 8 dp gaps; the day and month fields take about
                // 29% each.
                OutlinedTextField(
                    value = viewModel.registrationBirthYear,
                    onValueChange = { viewModel.registrationBirthYear = it.filter { c -> c.isDigit() }.take(4) },
                    modifier = Modifier.weight(1.4f),
                    label = { Text(stringResource(R.string.register_birth_year_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            Text(
                stringResource(R.string.register_interests_label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Black
            )
            // At the limit the hint gives way to the limit note, and unselected chips are
            // disabled; ProfileInterests.normalize would drop any extra ones anyway.
            val atLimit = selectedInterests.size >= ProfileInterests.MAX_SELECTION
            // The same text slot shows either the hint or the limit note, picked by atLimit.
            Text(
                stringResource(if (atLimit) R.string.register_interests_limit else R.string.register_interests_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Chips wrap onto new lines when the row is full, with 8 dp between chips and 4 dp
            // between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Chips appear in the order that getAll returns them.
                ProfileInterests.getAll().forEach { interest ->
                    val selected = interest.id in selectedInterests
                    // A selected chip stays enabled even at the limit so it can still be
                    // deselected. With MAX_SELECTION items chosen, only those chips can be tapped,
                    // and removing one enables the rest again.
                    FilterChip(
                        selected = selected,
                        onClick = {
                            viewModel.registrationInterests = if (selected) {
                                // A new collection is assigned each time; the add branch below
                                // runs only when the id is missing, so this handler never adds an
                                // id twice.
                                selectedInterests - interest.id
                            } else {
                                selectedInterests + interest.id
                            }
                        },
                        label = { Text(stringResource(interest.labelRes)) },
                        enabled = selected || !atLimit,
                        leadingIcon = if (selected) checkIcon231Lambda else null
                    )
                }
            }

            // The whole row is clickable, so tapping the label also flips the acceptance flag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.registrationTermsAccepted = !viewModel.registrationTermsAccepted },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Checkbox sets the flag to the value it is given rather than flipping it.
                // Acceptance is not part of canRegister, so the Register button's enabled state
                // does not depend on this box.
                Checkbox(
                    checked = viewModel.registrationTermsAccepted,
                    onCheckedChange = { viewModel.registrationTermsAccepted = it }
                )
                Text(stringResource(R.string.register_terms_accept), style = MaterialTheme.typography.bodyMedium)
            }

            // Both pages follow the current UI language. openUri throws when no app can open the
            // link, which is ignored here.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // runCatching discards the failure, so the user gets no message when no app can
                // open the page.
                TextButton(
                    onClick = { runCatching { uriHandler.openUri(AppDefaults.termsUrl(appSettings.uiLanguage)) } },
                    content = articleButtonContentLambda
                )
                TextButton(
                    onClick = { runCatching { uriHandler.openUri(AppDefaults.privacyUrl(appSettings.uiLanguage)) } },
                    content = privacyButtonContentLambda
                )
            }

            // Shown every time, whatever the state of the form.
            Text(
                stringResource(R.string.registration_policy_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Dismissing the card calls clearRegistrationState, the same cleanup the success
            // dialog runs.
            globalError?.let { error ->
                LoginErrorCard(message = error, onDismiss = { viewModel.clearRegistrationState() })
            }

            // The progress row has the same 48 dp height as the button it replaces, so the content
            // below does not shift while a registration is running.
            if (viewModel.isRegistering) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 20 dp spinner with a 2 dp stroke, followed by a 12 dp gap and the label.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.registering_indicator))
                }
            } else {
                // Enabled only when canRegister holds, meaning the JID and password are filled in
                // and no registration is running.
                Button(
                    onClick = { viewModel.register() },
                    enabled = canRegister,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(stringResource(R.string.register_button), fontWeight = FontWeight.Bold)
                }
            }

            // Leaves 24 dp of space after the last item at the bottom of the scrolled content.
            Spacer(Modifier.height(24.dp))
        }
    }

    // register() already starts the login; when it authenticates, MainActivity's navigation
    // effect leaves this screen. OK (or dismissing) clears the state and goes back.
    if (viewModel.registrationSuccess) {
        // Shared by onDismissRequest and the OK button, so both paths clear the registration state
        // first and then go back.
        val close = {
            viewModel.clearRegistrationState()
            onBack()
        }
        // Declared outside the Scaffold content and drawn as a dialog over the whole screen.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = close, content = okButtonContentLambda)
            },
            title = registrationSuccessTitleLambda,
            text = registrationSuccessBodyLambda
        )
    }
}
