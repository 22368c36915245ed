/*
 * Shows the recharge agency screen from the state flow of StoreViewModel. It has a header card
 * with the agent's identity, balance and status, a transfer form, and the agency's ledger. The
 * screen recomposes whenever the view model emits a new state, while the three form fields live
 * only in local remembered state. User actions all go back to the view model: the toolbar calls
 * refresh, the confirm button calls transferFromAgency with the raw field texts, and tapping the
 * success chip calls clearMessage. If there is no active agency account, only an inactive notice
 * is rendered.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R

@Composable
fun RechargeAgencyScreen(
    viewModel: StoreViewModel,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle collects the flow only while the lifecycle is at least STARTED,
    // so a backgrounded screen stops observing and picks up the latest value when it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val account = state.rechargeAgency
    // Plain remember keeps the form texts across recompositions but not across configuration
    // changes, and nothing here resets them after a transfer.
    var targetAccount by remember { mutableStateOf("") }
    var targetAmount by remember { mutableStateOf("") }
    var transferMemo by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.recharge_agency_title), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh)) }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // return@LazyColumn ends the item-building lambda, so the header, form and ledger are
            // never added. This keeps the later uses of account behind the null and isActive
            // check.
            if (account == null || !account.isActive) {
                item { Text(stringResource(R.string.recharge_agency_inactive), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium) }
                return@LazyColumn
            }
            item {
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconBadge(Icons.Default.Badge, Color(0xFF7C3AED))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1.0f)) {
                                // The agent id is clipped to one line with an ellipsis, so a long
                                // value cannot push the row taller.
                                Text(account.agentJid, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(stringResource(R.string.recharge_agency_code_value, account.code), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            SmallMetric(Modifier.weight(1.0f), stringResource(R.string.field_label_agency_balance), stringResource(R.string.recharge_agency_balance_value, account.balance))
                            SmallMetric(Modifier.weight(1.0f), stringResource(R.string.field_label_agency_status), account.status)
                        }
                    }
                }
            }
            item {
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(stringResource(R.string.recharge_transfer_title), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                        OutlinedTextField(targetAccount, { targetAccount = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.recharge_target_account)) }, singleLine = true)
                        // Every non-digit character is dropped as the user types, so pasting
                        // "1,500" leaves "1500", and signs or decimal points can never be entered.
                        OutlinedTextField(targetAmount, { targetAmount = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.recharge_transfer_amount)) }, singleLine = true)
                        OutlinedTextField(transferMemo, { transferMemo = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.recharge_transfer_memo)) }, singleLine = true)
                        // toIntOrNull gives null for an empty field or a value beyond Int range,
                        // such as "3000000000". Both fall back to 0, which keeps the button
                        // disabled.
                        val amount = targetAmount.toIntOrNull() ?: 0
                        // The view model gets the amount as the original digit string, not the
                        // parsed Int. The button is enabled only for a non-blank target, an amount
                        // above zero and no load in progress, so taps during a pending request do
                        // nothing.
                        Button({ viewModel.transferFromAgency(targetAccount, targetAmount, transferMemo) }, Modifier.fillMaxWidth(), enabled = targetAccount.isNotBlank() && amount > 0 && !state.isLoading) {
                            Icon(Icons.Default.SwapHoriz, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.recharge_transfer_confirm))
                        }
                        // The notice's content is never displayed; its presence alone shows a
                        // fixed success label, and tapping the chip hands off to clearMessage.
                        if (state.rechargeTransferNotice != null) {
                            AssistChip(onClick = viewModel::clearMessage, label = { Text(stringResource(R.string.recharge_transfer_success)) }, leadingIcon = { Icon(Icons.Default.CheckCircle, contentDescription = null) })
                        }
                        // Any error in state is shown under the form, next to the transfer action.
                        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            item { Text(stringResource(R.string.recharge_agency_ledger), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium) }
            // Ledger rows are keyed by operationId, which lets Compose keep row identity when
            // entries are inserted or reordered. A LazyColumn rejects duplicate keys, so each
            // operationId in the list must be unique.
            if (state.rechargeAgencyLedger.isEmpty()) item { Text(stringResource(R.string.recharge_agency_no_ledger), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else items(state.rechargeAgencyLedger, key = { it.operationId }) { RechargeLedgerRow(it) }
        }
    }
}
