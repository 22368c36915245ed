/*
 * Callback that opens the card editor by replacing the editor state with one built from this card.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.RecommendedCard

internal class EditRecommendedCardAction(
    private val card: RecommendedCard,
    private val editor: MutableState<RecommendedCardEditorState>,
) : () -> Unit {
    override fun invoke() {
        editor.value = RecommendedCardEditorState.fromCard(card)
    }
}
