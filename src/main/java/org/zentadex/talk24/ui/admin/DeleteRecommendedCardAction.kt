/*
 * Wraps a card deletion as a no-argument callback. Invoking it launches a coroutine in the
 * supplied scope, which builds a DeleteRecommendedCardCommand from the held state and runs it, so
 * the caller returns at once while the delete proceeds asynchronously.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

internal class DeleteRecommendedCardAction(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val jid: String,
    private val card: RecommendedCard,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val cards: MutableState<List<RecommendedCard>>,
    private val sliderSettings: MutableState<RecommendedSliderSettingsState>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation builds and launches a fresh command, so two calls start two independent
        // deletions.
        scope.launch {
            DeleteRecommendedCardCommand(
                xmppManager,
                jid,
                card,
                context,
                saving,
                message,
                scope,
                loading,
                cards,
                sliderSettings,
            )()
        }
    }
}
