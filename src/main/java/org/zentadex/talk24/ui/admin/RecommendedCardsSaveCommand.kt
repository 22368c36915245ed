/*
 * Saves the card being edited through an XMPP ad-hoc command, sending the editor's answers. It
 * turns the reply into a user message and then reloads the card list. The saving flag is set for
 * the whole call, and the message is cleared before the request. Any exception's text is shown
 * instead of the reply.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

internal class RecommendedCardsSaveCommand(
    private val xmppManager: XmppManager,
    private val jid: String,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val editor: MutableState<RecommendedCardEditorState>,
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
                "talk24-recommendations/admin-set",
                editor.value.asAnswers(),
            )
            // Both status and resultMessage read the first value of the first matching field, and
            // each is null when the reply, the field or the value is absent.
            val status = result
                ?.fields
                ?.firstOrNull { it.fieldName == "result" }
                ?.values
                ?.firstOrNull()
                ?.toString()
            val resultMessage = result
                ?.fields
                ?.firstOrNull { it.fieldName == "message" }
                ?.values
                ?.firstOrNull()
                ?.toString()
            // Example: result "ok" with message "id 7" shows the saved text, a colon and "id 7".
            // Any status other than "ok" shows the server message, or the generic failure text if
            // there is none.
            message.value = when {
                status == "ok" && resultMessage != null -> "${context.getString(R.string.saved_successfully)}: $resultMessage"
                status == "ok" -> context.getString(R.string.saved_successfully)
                else -> resultMessage ?: context.getString(R.string.operation_failed_try_again)
            }
            // The list is reloaded even when the status was not "ok".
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
            message.value = error.localizedMessage ?: error::class.java.simpleName
        } finally {
            saving.value = false
        }
    }
}
