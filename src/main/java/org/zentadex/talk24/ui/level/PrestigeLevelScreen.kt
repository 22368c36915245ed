package org.zentadex.talk24.ui.level

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.store.StoreViewModel

/** The level the server reports for the user, and the tiers its rules define. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrestigeLevelScreen(storeViewModel: StoreViewModel, onBack: () -> Unit) {
    val state by storeViewModel.state.collectAsStateWithLifecycle()
    val status = state.levelStatus
    val nextRule = state.levelRules.firstOrNull { it.minLevel > status.level }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsPrestigeLevelScreen.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsPrestigeLevelScreen.backIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.prestige_tab_status), style = MaterialTheme.typography.labelLarge)
                        Text(
                            stringResource(R.string.level_card_value, status.level, status.tier),
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        PrestigeTierLabel(status.level, status.tier)
                        Text("${stringResource(R.string.level_total_xp)} ${status.xp}")
                        Text("${stringResource(R.string.level_recharge_xp)} ${status.rechargeXp}")
                        Text("${stringResource(R.string.level_activity_score)} ${status.activityScore}")
                        nextRule?.let { Text("${stringResource(R.string.prestige_next_level)} ${it.minLevel} (${it.tier})") }
                    }
                }
            }
            item { Text(stringResource(R.string.prestige_tab_tiers), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium) }
            items(state.levelRules, key = { "${it.tier}:${it.minLevel}" }) { rule ->
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(rule.titleEn.ifBlank { rule.tier }, fontWeight = FontWeight.Bold, color = prestigeStyleFor(rule.minLevel, rule.tier).accent)
                        Text("${stringResource(R.string.prestige_tier_from_level)} ${rule.minLevel}")
                        if (rule.features.isNotEmpty()) Text(rule.features.joinToString(", "))
                    }
                }
            }
        }
    }
}
