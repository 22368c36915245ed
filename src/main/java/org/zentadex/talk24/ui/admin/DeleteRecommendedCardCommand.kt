/*
 * Deletes one recommended card through an XMPP ad-hoc command and reports the outcome through
 * shared Compose state. The saving flag brackets the whole call and the message is cleared first.
 * The message is then set from the server reply or a fallback, and the card list is reloaded.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

internal class DeleteRecommendedCardCommand(
    private val xmppManager: XmppManager,
    private val jid: String,
    private val card: RecommendedCard,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val cards: MutableState<List<RecommendedCard>>,
    private val sliderSettings: MutableState<RecommendedSliderSettingsState>,
) {
    suspend operator fun invoke() {
        saving.value = true
        message.value = null
        try {
            val result = xmppManager.executeAdHocCommand(
                jid,
                "talk24-recommendations/admin-delete",
                mapOf("id" to listOf(card.id)),
            )
            // Takes the first value of the first field named "message"; a null reply, a missing
            // field or an empty value list all fall back to the localized success text.
            message.value = result
                ?.fields
                ?.firstOrNull { it.fieldName == "message" }
                ?.values
                ?.firstOrNull()
                ?.toString()
                ?: context.getString(R.string.deleted_successfully)
            loadRecommendedCards(
                scope,
                xmppManager,
                jid,
                loading,
                message,
                cards,
                sliderSettings,
            )
        } catch (error: Exception) {
            // An exception from the request or the reload replaces the message with its localized
            // text, or else the exception class's simple name.
            message.value = error.localizedMessage ?: error::class.java.simpleName
        } finally {
            saving.value = false
        }
    }
}
