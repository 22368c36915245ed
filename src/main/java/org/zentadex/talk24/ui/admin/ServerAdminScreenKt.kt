/*
 * Sends an admin push campaign from form state. It reads the current settings once, passes the
 * trimmed field values to AdminPushRepository.sendCampaign, and writes a localized summary into
 * resultState.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.first
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AdminPushRepository
import org.zentadex.talk24.data.AdminPushResult
import org.zentadex.talk24.data.AppSettingsRepository

internal suspend fun sendAdminPush(
  settingsRepository: AppSettingsRepository,
  context: Context,
  title: MutableState<String>,
  body: MutableState<String>,
  languages: MutableState<String>,
  countries: MutableState<String>,
  url: MutableState<String>,
  resultState: MutableState<String>,
  loading: MutableState<Boolean>,
) {
  val settings = settingsRepository.settingsFlow.first()
  // Any exception from the send becomes a failed result carrying its message, or "failed" when the
  // message is null, so the send itself never throws out of here.
  val result = runCatching {
    AdminPushRepository.sendCampaign(
      settings = settings,
      title = title.value.trim(),
      body = body.value.trim(),
      languages = languages.value.trim(),
      countries = countries.value.trim(),
      url = url.value.trim(),
    )
  }.getOrElse { error ->
    AdminPushResult(ok = false, error = error.message ?: "failed")
  }
  resultState.value =
    if (result.ok) {
      context.getString(
        R.string.admin_push_sent_result,
        result.sent,
        result.attempted,
        result.failed,
      )
    } else {
      // On failure the result code is shown in preference to the error text, with "failed" as the
      // last fallback.
      context.getString(R.string.admin_push_failed_result, result.code ?: result.error ?: "failed")
    }
  // Cleared only after resultState has been written.
  loading.value = false
}
