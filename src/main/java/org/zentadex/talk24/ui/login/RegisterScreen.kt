package org.zentadex.talk24.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R
import org.zentadex.talk24.ui.components.Talk24AppBarTitle

/**
 * Top-level vals give one shared lambda instance for every use. stringResource runs only when each
 * lambda is composed, so the text follows the current configuration rather than being fixed when
 * the file loads.
 */
private val registerAppBarTitleLambda: @Composable () -> Unit = {
    Talk24AppBarTitle(title = stringResource(id = R.string.register_button))
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it and
 * read the neighbouring text instead.
 */
private val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

private val jidLabelLambda: @Composable () -> Unit = {
    Text(stringResource(id = R.string.jid_label))
}

private val jidExampleLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.jid_example)) }

/**
 * Alpha 0.6f draws the icon at 60% opacity of the secondary colour; the other field icons use the
 * same value and should stay matched.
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
 * The three check lambdas are identical, 16dp each, but are kept as separate instances.
 */
private val checkIcon182Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

private val genderFemaleLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.gender_female)) }

private val checkIcon190Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

private val checkIcon231Lambda: @Composable () -> Unit = { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) }

/**
 * The RowScope receiver lets this be passed where row-based content is expected: an 18dp icon, a
 * 6dp gap, then the label.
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

private val okButtonContentLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.ok_button),
        fontWeight = FontWeight.Bold
    )
}

/**
 * FontWeight.Black makes this title heavier than the bold OK label.
 */
private val registrationSuccessTitleLambda: @Composable () -> Unit = {
    Text(
        stringResource(id = R.string.registration_success_title),
        fontWeight = FontWeight.Black
    )
}

private val registrationSuccessBodyLambda: @Composable () -> Unit = { Text(stringResource(id = R.string.registration_success_body)) }
