/*
 * Shows a fixed list of labelled links in a scaffold whose back arrow calls onBack. Each entry
 * pairs a string resource with a URL from AppDefaults chosen by the device's primary language. A
 * tap passes the URL to the platform URI handler, so web pages open in a browser and the mailto
 * entry opens in an email app.
 */
package org.zentadex.talk24.ui.about

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AppDefaults

/** The app's website, about-us, privacy and terms pages and the support address, each opened on tap. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The first locale in the configuration is the user's preferred one, and its language code,
    // for example "de", is what the AppDefaults URL functions receive.
    val language = LocalConfiguration.current.locales[0].language
    // The order of this list is the order on screen; the support entry gets a mailto: prefix so
    // the URI handler treats it as an email address.
    val links = listOf(
        stringResource(R.string.website) to AppDefaults.websiteUrl(language),
        stringResource(R.string.about_us) to AppDefaults.aboutUsUrl(language),
        stringResource(R.string.privacy_policy) to AppDefaults.privacyUrl(language),
        stringResource(R.string.terms_of_service) to AppDefaults.termsUrl(language),
        stringResource(R.string.support_email) to "mailto:${AppDefaults.SUPPORT_EMAIL}",
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.about_title), fontWeight = FontWeight.Black) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The supporting line drops the mailto: prefix so only the address shows, while the
            // tap still opens the full URI; web URLs have no such prefix and show unchanged.
            links.forEach { (label, url) ->
                ListItem(
                    headlineContent = { Text(label, fontWeight = FontWeight.SemiBold) },
                    supportingContent = { Text(url.removePrefix("mailto:"), color = MaterialTheme.colorScheme.primary) },
                    modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri(url) }
                )
            }
        }
    }
}
