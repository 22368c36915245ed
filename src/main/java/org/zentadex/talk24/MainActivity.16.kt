package org.zentadex.talk24

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.data.release.AndroidReleaseNotice

/** Maps a `https://<host>/.../channel/<id>[/post/<id>]` link to the mix-channels route, or null. */
fun mixRouteFromDeepLink(uri: Uri?): String? {
    if (uri == null) return null
    // Only https on this exact host matches. http links and other hosts return null.
    if (uri.scheme != "https" || uri.host != "deeplink-host.example") return null
    val segments = uri.pathSegments
    val channelIndex = segments.indexOf("channel")
    if (channelIndex < 0 || channelIndex + 1 >= segments.size) return null
    val channelId = segments[channelIndex + 1].trim()
    // Searches the whole path, so a "post" segment placed before "channel" still supplies the post
    // id.
    val postIndex = segments.indexOf("post")
    val postId = if (postIndex >= 0 && postIndex + 1 < segments.size) {
        segments[postIndex + 1].trim()
    } else {
        ""
    }
    // A channel id that is blank after trimming returns null, but a missing post id is allowed.
    if (channelId.isBlank()) return null
    // Encoding keeps ids containing "&" or "=" from splitting the query. For example, /channel/abc
    // yields "mix-channels?channelId=abc&postId=", with an empty post id.
    return "mix-channels?channelId=${Uri.encode(channelId)}&postId=${Uri.encode(postId)}"
}

@Composable
private fun ReleaseUpdateDialog(
    notice: AndroidReleaseNotice,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!notice.force) onDismiss() },
        confirmButton = {
            Button(onClick = onConfirm) {
                Text(stringResource(R.string.release_update_confirm))
            }
        },
        dismissButton = if (notice.force) {
            null
        } else {
            {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.release_update_dismiss))
                }
            }
        },
        title = {
            Text(notice.title.ifBlank { stringResource(R.string.release_update_title) })
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(
                        R.string.release_update_version,
                        notice.versionName.ifBlank { notice.versionCode.toString() },
                    ),
                )
                Text(notice.body.ifBlank { stringResource(R.string.release_update_body) })
                if (notice.force) {
                    Text(
                        stringResource(R.string.release_update_required),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
