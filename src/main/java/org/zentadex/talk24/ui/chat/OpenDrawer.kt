/*
 * Suspends while the drawer animates open, so it must run in a coroutine.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
  drawerState.open()
}
