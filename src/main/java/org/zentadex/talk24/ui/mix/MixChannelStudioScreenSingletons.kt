/*
 * Holds one shared composable lambda for studio screen content that draws nothing.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.Composable

object MixChannelStudioScreenSingletons {
    val studioScreenContent: @Composable () -> Unit = {}
}
