/*
 * Saves the recommendation slider settings with an ad-hoc command, puts the outcome text in
 * message, then reloads the cards while saving stays true.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RecommendedCard

internal suspend fun saveRecommendedSettings(
    xmppManager: XmppManager,
    recommendedAdminJid: String,
    context: Context,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    sliderSettings: MutableState<RecommendedSliderSettingsState>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    cards: MutableState<List<RecommendedCard>>
) {
    saving.value = true
    // Cleared before the call so text from an earlier save is not shown while this one runs.
    message.value = null
    try {
        val response = xmppManager.executeAdHocCommand(
            recommendedAdminJid,
            "talk24-recommendations/admin-settings-set",
            sliderSettings.value.asAnswers()
        )
        // Each lookup takes the first value of the named form field, so a null response or a
        // missing field yields null.
        val result = response?.fields?.firstOrNull { it.fieldName == "result" }?.values?.firstOrNull()?.toString()
        val statusMessage = response?.fields?.firstOrNull { it.fieldName == "message" }?.values?.firstOrNull()?.toString()
        // Only result "ok" counts as success; for example, result "error" with message "denied"
        // shows "denied", and with no message field it shows operation_failed_try_again.
        message.value =
            when (result) {
                "ok" -> context.getString(R.string.saved_successfully)
                else -> statusMessage ?: context.getString(R.string.operation_failed_try_again)
            }
        // Reached only when the command did not throw, and it is given the same message and
        // sliderSettings holders this function uses.
        loadRecommendedCards(
            scope,
            xmppManager,
            recommendedAdminJid,
            loading,
            message,
            cards,
            sliderSettings
        )
    } catch (exception: Exception) {
        // An exception replaces any outcome text, falling back to the class name when it has no
        // localized message.
        message.value = exception.localizedMessage ?: exception.javaClass.simpleName
    } finally {
        saving.value = false
    }
}
