package org.zentadex.talk24.ui.mix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.components.mixChannelCategoryLabel

/**
 * A channel's profile: avatar, title, handle, category and topic, the follow button, the owner's
 * manage button and the studio entries (images, videos, audio, links) with their counts.
 */
@Composable
fun MixChannelProfileScreen(
    item: MixChannelItem,
    posts: List<MixChannelPost>,
    isOwner: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onManage: () -> Unit,
    onOpenStudio: (Int) -> Unit,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    val studioCounts = remember(posts) { mixStudioItems(posts).map { it.size } }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            if (item.avatarUrl.isNotBlank()) {
                AsyncImage(model = item.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                ChannelIcon(96, item.title)
            }
        }
        Text(item.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(
            "@${item.id} · ${mixChannelCategoryLabel(item.category)} · ${item.subscriberCount}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (item.topic.isNotBlank()) MixChannelPinnedTopic(topic = item.topic)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (isFavorite) {
                OutlinedButton(onClick = onToggleFavorite) { Text(stringResource(R.string.mix_channels_following)) }
            } else {
                Button(onClick = onToggleFavorite) { Text(stringResource(R.string.mix_channels_follow)) }
            }
            if (isOwner) {
                OutlinedButton(onClick = onManage) { Text(stringResource(R.string.mix_channel_manage)) }
            }
        }
        Text(
            stringResource(R.string.mix_channel_studio),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        mixStudioTabLabels().forEachIndexed { index, label ->
            OutlinedButton(onClick = { onOpenStudio(index) }, modifier = Modifier.fillMaxWidth()) {
                Text("$label (${studioCounts[index]})")
            }
        }
    }
}
