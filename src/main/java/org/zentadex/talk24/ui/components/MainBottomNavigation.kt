/*
 * Draws a floating, rounded bar with one icon button for each entry in BottomDestination.entries,
 * and navigates between those destinations. It reads the NavController's current back stack entry
 * as Compose state, so every navigation recomposes the bar and moves the highlight. The route and
 * its "tab" argument pick the selected destination. If nothing matches, the bar is not drawn at
 * all. Tapping an unselected button navigates with launchSingleTop and pops the roster route,
 * either dropping it or saving its state, depending on whether the target is a chat tab.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

@Composable
fun MainBottomNavigation(
    navController: NavController,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
) {
    // Returning before the back stack is read means a hidden bar does not observe navigation
    // changes.
    if (!visible) return

    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = backStackEntry?.destination?.route
    // The fallback of 2 applies only when there is no entry or no arguments bundle. For a bundle
    // that lacks the key, Bundle.getInt yields 0 instead.
    val currentTab = backStackEntry?.arguments?.getInt("tab") ?: 2
    // A null result means the current screen is not one of the bar's destinations, so nothing is
    // drawn.
    val currentDestination = BottomDestination.fromRoute(currentRoute, currentTab) ?: return

    // The outer padding insets the surface from the screen edges. The partly transparent colour
    // lets content behind the bar show through slightly.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        shape = RoundedCornerShape(30.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        tonalElevation = 10.dp,
        shadowElevation = 12.dp,
    ) {
        Row(
            modifier = Modifier
                .height(58.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        ),
                    ),
                    shape = RoundedCornerShape(30.dp),
                )
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BottomDestination.entries.forEach { destination ->
                val isSelected = currentDestination == destination
                // Keying on currentDestination rebuilds the click lambda whenever the selection
                // changes, so the comparison inside never uses a stale selected tab.
                val onTabClick = remember(currentDestination, destination, navController) {
                    {
                        // Tapping the already selected button does nothing, so the current screen
                        // is never re-navigated.
                        if (currentDestination != destination) {
                            // Chat tabs reset the roster entry; other tabs save and restore their state
                            val isChatTarget =
                                destination == BottomDestination.Chats || destination == BottomDestination.Rooms
                            navController.navigate(destination.route) {
                                // Single-top prevents a second copy of the destination when it is
                                // already on top of the stack.
                                launchSingleTop = true
                                if (isChatTarget) {
                                    // The inclusive pop removes the roster entry and everything
                                    // above it without saving state, so the chat destination opens
                                    // fresh.
                                    popUpTo("roster?tab={tab}") { inclusive = true }
                                } else {
                                    restoreState = true
                                    // Saved state from this pop is paired with restoreState above,
                                    // so returning to a previously visited tab brings back its
                                    // saved state.
                                    popUpTo("roster?tab={tab}") { saveState = true }
                                }
                            }
                        }
                    }
                }
                // Weight 1f gives each button an equal share of the row width. Clipping before
                // clickable keeps the press ripple inside the rounded shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(24.dp))
                        .clickable(
                            onClick = onTabClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Selection enlarges the circle from 40 to 46 dp and the icon from 22 to 24
                    // dp, and switches to a primary-to-tertiary gradient.
                    Box(
                        modifier = Modifier
                            .size(if (isSelected) 46.dp else 40.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) {
                                    Brush.linearGradient(
                                        listOf(
                                            MaterialTheme.colorScheme.primary,
                                            MaterialTheme.colorScheme.tertiary,
                                        ),
                                    )
                                } else {
                                    Brush.linearGradient(
                                        listOf(
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f),
                                        ),
                                    )
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = destination.icon,
                            contentDescription = stringResource(destination.labelRes),
                            modifier = Modifier.size(if (isSelected) 24.dp else 22.dp),
                            tint = if (isSelected) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                }
            }
        }
    }
}
