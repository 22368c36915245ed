/*
 * Holds fixed pieces of composable content (icons, labels, and icon-plus-label rows for buttons)
 * as ready-made lambdas, so a screen can pass them into slots without building a new lambda on
 * every recomposition. None of them takes parameters or captures outside state. Colors come from
 * MaterialTheme and text from stringResource, and both are read when the lambda runs, so what it
 * shows follows the current theme and locale. Lambdas typed with a RowScope receiver can only be
 * placed in slots that supply that scope.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R

/**
 * Each property is set once, when the object is first used. The same lambda instance is then
 * handed out on every access, which lets Compose treat the slot content as unchanged between
 * recompositions.
 */
internal object ComposableSingletonsRoomDirectoryScreenKt {
  /**
   * A null contentDescription marks the icon as decorative, so accessibility services announce
   * nothing for it. Any meaning has to come from nearby text.
   */
  internal val lambda_minus_1958158246: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PersonAdd,
      contentDescription = null
    )
  }

  /**
   * The tint reads the theme's error color at composition time, so a theme switch recolors the
   * icon without any change here.
   */
  internal val lambda_minus_1824560514: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteForever,
      tint = MaterialTheme.colorScheme.error,
      contentDescription = null
    )
  }

  internal val lambda_942135549: @Composable () -> Unit = {
  }

  /**
   * The string is resolved on each composition, so a locale change shows the translated label the
   * next time this recomposes.
   */
  internal val lambda_minus_466042362: @Composable () -> Unit = {
    Text(text = stringResource(R.string.nickname_label))
  }

  internal val lambda_minus_1909046412: @Composable () -> Unit = {
    Text(text = stringResource(R.string.destroy_confirmation_body))
  }

  /**
   * The RowScope receiver means this can only run inside a Row-based slot, such as a button's
   * content. Outside one it will not compile.
   */
  internal val lambda_minus_2141613844: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.destroy_room_button),
      color = MaterialTheme.colorScheme.error,
      fontWeight = FontWeight.Bold
    )
  }

  internal val lambda_1652202275: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Badge,
      contentDescription = null
    )
  }

  /**
   * The enclosing Row places these three children left to right. For example, an 18 dp icon, then
   * an 8 dp gap, then the text, giving 26 dp before the label begins.
   */
  internal val lambda_1490854583: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.GroupAdd,
      modifier = Modifier.size(18.dp),
      contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.room_invite_all_visitors_button))
  }

  internal val lambda_minus_1262892268: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.invite_user_button),
      fontWeight = FontWeight.Black
    )
  }

  internal val lambda_minus_203783095: @Composable () -> Unit = {
    Text(text = stringResource(R.string.invite_button))
  }

  internal val lambda_2117868133: @Composable () -> Unit = {
    Text(text = stringResource(R.string.jid_label))
  }

  internal val lambda_minus_1373368206: @Composable () -> Unit = {
    Text(text = stringResource(R.string.room_invite_username_hint))
  }

  internal val lambda_1666471908: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.update_button),
      fontWeight = FontWeight.Bold
    )
  }

  internal val lambda_1103484237: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.invite_button),
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Both this title and the icon below it use the error color, so the two match under any theme.
   */
  internal val lambda_1177472100: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.room_device_bans_title),
      color = MaterialTheme.colorScheme.error
    )
  }

  internal val lambda_minus_1754233369: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PhonelinkErase,
      tint = MaterialTheme.colorScheme.error,
      contentDescription = null
    )
  }

  /**
   * This lambda has the same body as lambda_2006404815 and lambda_minus_1238693266, but each is a
   * separate instance. Editing one leaves the other two unchanged.
   */
  internal val lambda_1658472934: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel_button))
  }

  /**
   * At 18 dp this icon is smaller than the 24 dp that Icon uses by default, so it fits beside
   * compact text.
   */
  internal val lambda_minus_783505260: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Block,
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error,
      contentDescription = null
    )
  }

  internal val lambda_1909940621: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      tint = MaterialTheme.colorScheme.error,
      contentDescription = null
    )
  }

  /**
   * copy(alpha = 0.7f) keeps the error hue and sets its opacity to 70 percent. A fully opaque
   * error color therefore renders partly see-through here.
   */
  internal val lambda_1073018077: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PersonRemove,
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
      contentDescription = null
    )
  }

  /**
   * The 11 sp size is fixed here and does not come from the theme's typography.
   */
  internal val lambda_minus_203550976: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.unban_button),
      fontSize = 11.sp,
      fontWeight = FontWeight.Black
    )
  }

  internal val lambda_1824797340: @Composable () -> Unit = {
    Text(text = stringResource(R.string.room_invite_note_label))
  }

  internal val lambda_1116133737: @Composable () -> Unit = {
    Text(text = stringResource(R.string.room_invite_note_hint))
  }

  /**
   * This matches lambda_minus_1754233369 except for the 18 dp size.
   */
  internal val lambda_minus_751945643: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PhonelinkErase,
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.error,
      contentDescription = null
    )
  }

  internal val lambda_1351160683: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.change_nickname_button),
      fontWeight = FontWeight.Black
    )
  }

  /**
   * This lambda has the same body as lambda_minus_40061291. A change to the retry row has to be
   * made in both if they should stay alike.
   */
  internal val lambda_1820831033: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      modifier = Modifier.size(18.dp),
      contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.retry_button))
  }

  /**
   * This lambda has the same body as lambda_minus_1958158246.
   */
  internal val lambda_minus_1022708340: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PersonAdd,
      contentDescription = null
    )
  }

  internal val lambda_2006404815: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel_button))
  }

  internal val lambda_minus_1238693266: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel_button))
  }

  internal val lambda_minus_191344831: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = null
    )
  }

  internal val lambda_minus_40061291: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      modifier = Modifier.size(18.dp),
      contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.retry_button))
  }

  internal val lambda_minus_213023053: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.destroy_confirmation_title),
      fontWeight = FontWeight.Black
    )
  }

  /**
   * The AutoMirrored icon flips horizontally in right-to-left layouts, so the arrow always points
   * toward the start edge.
   */
  internal val lambda_1154258322: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = null
    )
  }
}
