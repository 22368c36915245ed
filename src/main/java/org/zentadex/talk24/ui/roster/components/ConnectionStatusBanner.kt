package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager

/**
 * A thin line above the content while the session is not signed in; nothing once it is.
 */
@Composable
fun ConnectionStatusBanner(connectionState: XmppManager.ConnectionState) {
    val text = when (connectionState) {
        XmppManager.ConnectionState.Authenticated -> return
        XmppManager.ConnectionState.Connected -> stringResource(R.string.connection_state_connecting)
        XmppManager.ConnectionState.Disconnected -> stringResource(R.string.connection_state_disconnected)
        XmppManager.ConnectionState.Error -> stringResource(R.string.connection_error)
    }
    val isError = connectionState == XmppManager.ConnectionState.Error
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 16.dp, vertical = 4.dp)
    )
}
