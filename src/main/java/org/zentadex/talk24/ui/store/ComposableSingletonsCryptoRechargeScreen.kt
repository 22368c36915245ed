package org.zentadex.talk24.ui.store

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Token
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

/**
 * Stateless composable lambdas shared by the crypto recharge screen, created once and reused.
 */
internal object ComposableSingletonsCryptoRechargeScreenKt {
  /** Top bar title. */
  val titleText: @Composable () -> Unit = {
    Text(stringResource(R.string.crypto_recharge_title))
  }

  /** Navigation icon of the top bar. */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
  }

  /** Hero header item of the list. */
  val heroItem: @Composable LazyItemScope.() -> Unit = {
    CryptoRechargeHero()
  }

  /** Coin mark centered in a box. */
  val coinMarkBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      // The lambda is created once, but MaterialTheme.colorScheme.primary is read each time it
      // composes, so the mark follows whichever color scheme is active at its call site. The size
      // is fixed at 28 dp; when the slot it fills is larger, the enclosing Box keeps the mark
      // centered rather than pinned to the top start corner.
      CryptoCoinMark(Modifier.size(28.dp), MaterialTheme.colorScheme.primary)
    }
  }

  /** Token icon without content description. */
  val tokenIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Token, contentDescription = null)
  }

  /** Label of the amount field. */
  val amountLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.crypto_amount_label))
  }

  /** Content of the create invoice button. */
  val createInvoiceButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.crypto_create_invoice_button))
  }

  /** Title item of the invoice history section. */
  val invoiceHistoryTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      stringResource(R.string.crypto_invoice_history_title),
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  /** Item shown when there are no invoices. */
  val emptyInvoiceItem: @Composable LazyItemScope.() -> Unit = {
    EmptyCryptoInvoiceCard()
  }
}
