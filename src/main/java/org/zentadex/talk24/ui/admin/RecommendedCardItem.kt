/*
 * Supplies the content of one admin row in a lazy list of recommended cards. The class implements
 * a composable function type that takes the item scope and an index. Each call looks up the card
 * at that index, builds remembered edit and delete actions, and passes them to
 * RecommendedCardAdminRow. The shared MutableState holders are handed to those actions so they can
 * update the editor, the flags, the message, the card list and the slider settings.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

internal class RecommendedCardItem(
        private val items: List<RecommendedCard>,
        private val coroutineScope: CoroutineScope,
        private val xmppManager: XmppManager,
        private val jid: String,
        private val context: Context,
        private val editor: MutableState<RecommendedCardEditorState>,
        private val saving: MutableState<Boolean>,
        private val message: MutableState<String?>,
        private val loading: MutableState<Boolean>,
        private val cards: MutableState<List<RecommendedCard>>,
        private val sliderSettings: MutableState<RecommendedSliderSettingsState>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val card = items[index]
        // Remembering by card reuses the same action across recompositions until the card changes.
        val onEdit = remember(card) { EditRecommendedCardAction(card, editor) }
        // The state holders are not remember keys. The delete action is what the row receives as
        // onSave.
        val onSave = remember(coroutineScope, xmppManager, jid, card, context) {
            DeleteRecommendedCardAction(
                    coroutineScope,
                    xmppManager,
                    jid,
                    card,
                    context,
                    saving,
                    message,
                    loading,
                    cards,
                    sliderSettings
            )
        }

        RecommendedCardAdminRow(card = card, onEdit = onEdit, onSave = onSave)
    }
}
