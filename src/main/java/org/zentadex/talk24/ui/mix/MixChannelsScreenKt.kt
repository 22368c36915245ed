/*
 * Holds reusable composable slot lambdas for the mix channels screen: text, icons and a filter
 * button that callers pass into component slots. Each is stored once as a top-level value, so
 * every call site receives the same lambda instance rather than a new one on each recomposition.
 * The filter button composes FilterIconBox as its content. The stringResource lookups run only
 * when a lambda is composed.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

private val SearchHintText: @Composable (() -> Unit) = {
  Text(stringResource(R.string.mix_channels_search_hint))
}

private val CloseIcon: @Composable (() -> Unit) = {
  Icon(Icons.Default.Close, contentDescription = null)
}

/**
 * The auto-mirrored arrow flips horizontally in right-to-left layouts, so it points backwards in
 * either direction.
 */
private val BackIcon: @Composable (() -> Unit) = {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(R.string.back_cd)
  )
}

private val SearchIcon: @Composable (() -> Unit) = {
  Icon(
    Icons.Default.Search,
    contentDescription = stringResource(R.string.mix_channels_search_hint)
  )
}

/**
 * The shadow uses the same CircleShape as the Surface, so it follows the circle instead of a
 * square outline. FilterIconBox is read only when this lambda is composed, so it is already
 * initialized even though it is declared below.
 */
private val FilterButton: @Composable (() -> Unit) = {
  Surface(
    modifier = Modifier
      .size(26.dp)
      .shadow(
        elevation = 4.dp,
        shape = CircleShape
      ),
    shape = CircleShape,
    color = Color.White,
    border = BorderStroke(
      width = 1.dp,
      brush = Brush.linearGradient(
        listOf(
          Color(0xFF00C853), // Green
          Color(0xFF2196F3), // Blue
          Color(0xFFFFD600)  // Yellow
        )
      )
    ),
    content = FilterIconBox
  )
}

private val FilterIconBox: @Composable (() -> Unit) = {
  Box(
    contentAlignment = Alignment.Center
  ) {
    // Centring a 14dp icon in the 26dp circle leaves 6dp on every side.
    Icon(
      Icons.Default.FilterList,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = MaterialTheme.colorScheme.primary
    )
  }
}

private val AllCategoryText: @Composable (() -> Unit) = { Text(stringResource(R.string.mix_category_all)) }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services do not
 * announce it.
 */
private val CategoryIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Category, contentDescription = null, modifier = Modifier.size(18.dp)) }

private val RefreshIcon: @Composable (() -> Unit) = {
  Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.mix_channels_refresh))
}

private val RefreshIcon2: @Composable (() -> Unit) = {
  Icon(
    Icons.Default.Refresh,
    contentDescription = stringResource(R.string.mix_channels_refresh)
  )
}

/**
 * Composes nothing, for slots that require a content lambda.
 */
private val EmptyContent: @Composable (() -> Unit) = {}

private val CreatePostIcon: @Composable (() -> Unit) = {
  Icon(
    Icons.Default.Add,
    contentDescription = stringResource(R.string.mix_channels_create_post)
  )
}
