/*
 * Runs an anonymous matchmaking chat by sending ad hoc commands over XMPP to the signed-in
 * account's own domain and copying each reply into one StateFlow. Every action (going available,
 * sending text or media, leaving) runs one command in viewModelScope. It checks the returned form
 * for an error code, then asks for status again so the screen shows the server's view. The local
 * match preferences (target gender, age range, interests) are copied from the previous state on
 * every update, so server replies never overwrite them. While waiting or matched, a loop reads
 * status every 2.5 seconds, and status() posts notifications for new incoming messages while the
 * session is minimized.
 */
package org.zentadex.talk24.ui.anonymous

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.service.NotificationHelper
import org.zentadex.talk24.util.Talk24DeviceIdentity

class AnonymousChatViewModel(
    private val context: Context,
    private val xmppManager: XmppManager
) : ViewModel() {
    /**
     * Starts with loading set, so the screen shows progress until the first refresh succeeds or
     * fails.
     */
    private val _state = MutableStateFlow(AnonymousChatState(loading = true))
    val state: StateFlow<AnonymousChatState> = _state.asStateFlow()
    /**
     * startPolling() cancels the previous job before it stores a new one, so it runs only one loop
     * at a time. leave() cancels it before it sends its command.
     */
    private var pollingJob: Job? = null

    fun setTargetGender(gender: String) {
        _state.update { state ->
            state.copy(
                targetGender = gender
            )
        }
    }

    fun setMinAge(age: String) {
        // Keeps only digits and at most two of them, so "a1b23" becomes "12". The age stays a
        // string and is not checked against any range here.
        val digits = age.filter(Char::isDigit).take(2)
        _state.update { state -> state.copy(minAge = digits) }
    }

    fun setMaxAge(age: String) {
        val digits = age.filter(Char::isDigit).take(2)
        _state.update { state -> state.copy(maxAge = digits) }
    }

    fun toggleInterest(interestId: String) {
        // Selecting an id that is already present removes it. Adding a fourth id to three keeps
        // the first three, so the new one is dropped and the list does not change.
        _state.update { state ->
            val interests = if (interestId in state.matchInterests) {
                state.matchInterests - interestId
            } else {
                // At most three interests can be selected
                (state.matchInterests + interestId).distinct().take(3)
            }
            state.copy(matchInterests = interests)
        }
    }

    init {
        // Any emission of XmppManager.ConnectionState triggers refresh(), whatever the state is. A
        // refresh while disconnected can therefore fail and set the error text.
        viewModelScope.launch {
            xmppManager.connectionState
                .filterIsInstance<XmppManager.ConnectionState>()
                .collect {
                    refresh()
                }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Runs status() in a new coroutine. Callers get no result; they only see the outcome
            // through state.
            runCatching { status() }
                .onSuccess { st ->
                    _state.update {
                        // The server's state replaces the local one. Only the preferences and the
                        // minimized flag carry over. "available" is derived: true when the server
                        // reports waiting or matched.
                        st.copy(
                            available = st.waiting || st.matched,
                            loading = false,
                            sessionMinimized = preservedMinimized(it, st),
                            targetGender = it.targetGender,
                            minAge = it.minAge,
                            maxAge = it.maxAge,
                            matchInterests = it.matchInterests
                        )
                    }
                    // Polling starts only once the user is queued or in a session. Calling it
                    // again restarts the loop instead of adding a second one.
                    if (st.waiting || st.matched) {
                        startPolling()
                    }
                }
                .onFailure { e ->
                    Log.e("AnonymousChat", "status failed", e)
                    // On failure the previous state stays. Only loading is cleared and the error
                    // text is set.
                    _state.update {
                        it.copy(loading = false, error = anonymousThrowableMessage(e))
                    }
                }
        }
    }

    fun setAvailable(enabled: Boolean) {
        // Turning availability off is the same as leaving.
        if (!enabled) {
            leave()
            return
        }
        viewModelScope.launch {
            // Clears any old error, so a failed retry shows only the new message.
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                // Takes the preferences at the moment the request starts. Changes made while it
                // runs go into later requests, not this one.
                val current = _state.value
                val account = currentAccount()
                val settings = xmppManager.settingsRepository.settingsFlow.first()
                // Interests are joined with commas here and split back into a multi-valued field
                // in execute().
                val form = execute(
                    account.host,
                    "talk24-anon/available",
                    "language" to settings.uiLanguage,
                    "target_gender" to current.targetGender,
                    "min_age" to current.minAge,
                    "max_age" to current.maxAge,
                    "match_interests" to current.matchInterests.joinToString(","),
                    "device_id" to Talk24DeviceIdentity.deviceId(context)
                )
                val stateFromForm = anonymousStateFromForm(form)
                // A rejection from the server becomes a state with a message and is not thrown.
                // The onSuccess branch below then shows it, with available false.
                if (stateFromForm.result == "error" || stateFromForm.errorCode.isNotBlank()) {
                    stateFromForm.copy(error = anonymousErrorMessage(stateFromForm))
                } else {
                    // After a successful request the state comes from a fresh status query, not
                    // from the reply to "available".
                    status()
                }
            }.onSuccess { st ->
                val isActive = st.error == null && (st.waiting || st.matched)
                _state.update {
                    st.copy(
                        available = isActive,
                        loading = false,
                        sessionMinimized = preservedMinimized(it, st),
                        targetGender = it.targetGender,
                        minAge = it.minAge,
                        maxAge = it.maxAge,
                        matchInterests = it.matchInterests
                    )
                }
                if (isActive) {
                    startPolling()
                }
            }.onFailure { e ->
                Log.e("AnonymousChat", "setAvailable failed", e)
                // Thrown failures include network errors and the require() in currentAccount().
                refreshAfterActionError(e)
            }
        }
    }

    /**
     * Tries a status query to resync. If it works, the server state is used; if not, the current
     * state stays and "available" keeps its old value. The original error's message is set in both
     * cases.
     */
    private fun refreshAfterActionError(error: Throwable) {
        viewModelScope.launch {
            val fallback = runCatching { status() }.getOrNull()
            _state.update { current ->
                (fallback ?: current).copy(
                    available = fallback?.let { it.waiting || it.matched } ?: current.available,
                    loading = false,
                    error = anonymousThrowableMessage(error),
                    targetGender = current.targetGender,
                    minAge = current.minAge,
                    maxAge = current.maxAge,
                    matchInterests = current.matchInterests
                )
            }
        }
    }

    fun send(text: String) {
        // The text is trimmed first, so the length limit and the blank check apply to what is
        // sent. A blank body or a missing session returns without any feedback.
        val body = text.trim()
        val sessionId = _state.value.sessionId
        if (body.isBlank() || sessionId.isBlank()) return
        // The length check runs locally before any network call. Example: with messageMax 500, a
        // 501-character message only sets an error.
        if (body.length > _state.value.messageMax) {
            _state.update { it.copy(error = context.getString(R.string.anon_message_too_long, it.messageMax)) }
            return
        }
        viewModelScope.launch {
            runCatching {
                val account = currentAccount()
                val form = execute(
                    account.host,
                    "talk24-anon/send",
                    "session_id" to sessionId,
                    "kind" to "text",
                    "body" to body
                )
                val stateFromForm = anonymousStateFromForm(form)
                if (stateFromForm.result == "error" || stateFromForm.errorCode.isNotBlank()) {
                    // Throwing here sends a server rejection to onFailure. That branch keeps the
                    // current state and only sets the error text.
                    throw AnonymousCommandException(anonymousErrorMessage(stateFromForm))
                }
                status()
            }.onSuccess { st ->
                _state.update { current ->
                    st.copy(
                        available = true,
                        sessionMinimized = preservedMinimized(current, st),
                        targetGender = current.targetGender,
                        minAge = current.minAge,
                        maxAge = current.maxAge,
                        matchInterests = current.matchInterests
                    )
                }
            }.onFailure { e ->
                Log.e("AnonymousChat", "send failed", e)
                _state.update {
                    it.copy(error = anonymousThrowableMessage(e))
                }
            }
        }
    }

    fun sendMedia(file: File, kind: String) {
        val sessionId = _state.value.sessionId
        // A missing or empty file, or no session, is ignored and the user gets no message.
        if (sessionId.isBlank() || !file.exists() || file.length() <= 0L) return
        val normalizedKind = normalizeOutgoingMediaKind(kind, file)
        // The local media limit is checked before upload, so nothing is uploaded when the limit is
        // already reached.
        mediaLimitError(normalizedKind)?.let { error ->
            _state.update { it.copy(error = error) }
            return
        }
        viewModelScope.launch {
            // isUploading is set here and cleared in both outcomes below.
            _state.update { it.copy(isUploading = true, error = null) }
            runCatching {
                // The file is uploaded first. Its returned URL is then sent as the message body,
                // tagged with the media kind.
                val uploadedUrl = xmppManager.uploadFile(file)
                val account = currentAccount()
                val form = execute(
                    account.host,
                    "talk24-anon/send",
                    "session_id" to sessionId,
                    "kind" to normalizedKind,
                    "body" to uploadedUrl
                )
                val stateFromForm = anonymousStateFromForm(form)
                if (stateFromForm.result == "error" || stateFromForm.errorCode.isNotBlank()) {
                    throw AnonymousCommandException(anonymousErrorMessage(stateFromForm))
                }
                status()
            }.onSuccess { st ->
                _state.update { current ->
                    st.copy(
                        available = true,
                        sessionMinimized = preservedMinimized(current, st),
                        isUploading = false,
                        targetGender = current.targetGender,
                        minAge = current.minAge,
                        maxAge = current.maxAge,
                        matchInterests = current.matchInterests
                    )
                }
            }.onFailure { e ->
                Log.e("AnonymousChat", "sendMedia failed", e)
                _state.update {
                    it.copy(isUploading = false, error = anonymousThrowableMessage(e))
                }
            }
        }
    }

    fun leave() {
        // Polling is cancelled before the leave command, so a pending poll cannot set a waiting or
        // matched state afterwards.
        pollingJob?.cancel()
        viewModelScope.launch {
            runCatching {
                val account = currentAccount()
                val form = execute(account.host, "talk24-anon/leave")
                val stateFromForm = anonymousStateFromForm(form)
                if (stateFromForm.result == "error" || stateFromForm.errorCode.isNotBlank()) {
                    throw AnonymousCommandException(anonymousErrorMessage(stateFromForm))
                }
                status()
            }.onSuccess { st ->
                _state.update {
                    // The flags are cleared no matter what status returns, so the screen shows the
                    // user as gone once the server accepts the leave.
                    st.copy(
                        available = false,
                        waiting = false,
                        sessionMinimized = false,
                        matched = false,
                        targetGender = it.targetGender,
                        minAge = it.minAge,
                        maxAge = it.maxAge,
                        matchInterests = it.matchInterests
                    )
                }
            }.onFailure { e ->
                Log.e("AnonymousChat", "leave failed", e)
                // On failure polling stays cancelled and the state only gets the error text.
                _state.update {
                    it.copy(error = anonymousThrowableMessage(e))
                }
            }
        }
    }

    /**
     * The loop waits before each read, so the first poll comes 2.5 seconds after it starts. Failed
     * reads are dropped and the loop goes on until cancelled.
     */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                delay(2500)
                runCatching { status() }
                    .onSuccess { st ->
                        _state.update {
                            st.copy(
                                available = st.waiting || st.matched,
                                sessionMinimized = preservedMinimized(it, st),
                                targetGender = it.targetGender,
                                minAge = it.minAge,
                                maxAge = it.maxAge,
                                matchInterests = it.matchInterests
                            )
                        }
                    }
            }
        }
    }

    /**
     * Besides reading state, this posts notifications, so every caller (refresh, polling, actions)
     * can notify.
     */
    private suspend fun status(): AnonymousChatState {
        val account = currentAccount()
        val form = execute(account.host, "talk24-anon/status")
        val newState = anonymousStateFromForm(form)

        // Detect new messages if session is minimized
        if (newState.matched && _state.value.sessionMinimized) {
            // Compares against the state as it is before the caller stores newState. A message is
            // treated as new only if its id is not yet in the list and it was not sent by this
            // user.
            val oldIds = _state.value.messages.map { it.id }.toSet()
            val newMessages = newState.messages.filter { !it.fromMe && it.id !in oldIds }
            if (newMessages.isNotEmpty()) {
                val notificationHelper = NotificationHelper(context)
                newMessages.forEach {
                    notificationHelper.showAnonymousChatNotification(it.body)
                }
            }
        }

        return newState
    }

    fun minimizeSession() {
        _state.update {
            // Minimizing only takes effect while matched. Otherwise the flag is set to false.
            it.copy(sessionMinimized = it.matched)
        }
    }

    fun resumeSession() {
        _state.update {
            it.copy(sessionMinimized = false)
        }
    }

    /**
     * A session that has just matched always starts expanded. Old unmatched and new matched gives
     * false. Old minimized and matched with new still matched gives true. Once the match ends, the
     * result is false.
     */
    private fun preservedMinimized(old: AnonymousChatState, new: AnonymousChatState): Boolean {
        if (!old.matched && new.matched) {
            return false
        }
        return old.sessionMinimized && new.matched
    }

    /**
     * Turns server error codes into localized text. Codes not listed here use the server's own
     * message if it is not blank, else a generic failure text.
     */
    private fun anonymousErrorMessage(state: AnonymousChatState): String =
        when (state.errorCode) {
            "service_disabled" -> context.getString(R.string.anon_service_disabled)
            "profile_required" -> {
                // Lists each missing profile item that the state flags. With missingGender and
                // missingInterests set, the two texts are joined with a space and placed in the
                // combined message.
                val missing = listOfNotNull(
                    context.getString(R.string.anon_missing_gender).takeIf { state.missingGender },
                    context.getString(R.string.anon_missing_birth_date).takeIf { state.missingBirthDate },
                    context.getString(R.string.anon_missing_interests).takeIf { state.missingInterests }
                )
                if (missing.isEmpty()) {
                    context.getString(R.string.error_profile_required)
                } else {
                    context.getString(R.string.anon_profile_required_with_missing, missing.joinToString(" "))
                }
            }
            "missing_interests" -> context.getString(R.string.anon_missing_interests)
            "invalid_gender" -> context.getString(R.string.error_profile_required)
            "invalid_birth_date" -> context.getString(R.string.anon_missing_birth_date)
            "invalid_birth_year" -> context.getString(R.string.anon_missing_birth_date)
            "daily_limit" -> context.getString(R.string.anon_daily_limit_reached)
            "no_active_session" -> context.getString(R.string.anon_session_unavailable)
            "image_limit" -> context.getString(R.string.anon_image_limit_reached, state.maxImages)
            "video_limit" -> context.getString(R.string.anon_video_limit_reached, state.maxVideos)
            "audio_limit" -> context.getString(R.string.anon_audio_limit_reached, state.maxAudios)
            "apk_not_allowed", "unsupported_message_type" -> context.getString(R.string.anon_file_not_allowed)
            "empty_message" -> context.getString(R.string.error_operation_failed)
            else -> state.serverErrorMessage?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.error_operation_failed)
        }

    /**
     * AnonymousCommandException already carries localized text. Any other error goes to
     * xmppManager.userSafeError with the Anonymous context.
     */
    private fun anonymousThrowableMessage(error: Throwable): String =
        if (error is AnonymousCommandException) {
            error.message ?: context.getString(R.string.error_operation_failed)
        } else {
            xmppManager.userSafeError(error, XmppManager.ErrorContext.Anonymous)
        }

    /**
     * Every command is sent to the given host. Each field goes out as a list of values.
     */
    private suspend fun execute(
        commandHost: String,
        node: String,
        vararg values: Pair<String, String>
    ): DataForm =
        xmppManager.executeAdHocCommand(
            commandHost,
            node,
            values.associate { (field, value) ->
                field to if (field == "match_interests") {
                    // "music, ,art" becomes ["music","art"], and an empty string becomes an empty
                    // list.
                    value.split(",").map { it.trim() }.filter { it.isNotBlank() }
                } else {
                    // Every other field goes as a single value, even when it is empty. With
                    // duplicate field names, associate keeps the last one.
                    listOf(value)
                }
            }
        )

    private suspend fun currentAccount(): AccountRef {
        // Prefers the authenticated JID and falls back to the last username saved in settings.
        val authenticatedJid = xmppManager.authenticatedUserJid.first()
        val lastUsername = xmppManager.settingsRepository.settingsFlow.first().lastUsername
        val jid = authenticatedJid ?: lastUsername
        // "user@host/res" becomes user "user" and host "host". A value without "@" gives an empty
        // domain and fails the check below.
        val bareJid = jid.substringBefore("/")
        val localPart = bareJid.substringBefore("@")
        val domain = bareJid.substringAfter("@", "")
        // The check fails with IllegalArgumentException carrying the login-required text. That
        // exception is not an AnonymousCommandException, so it goes through userSafeError.
        require(localPart.isNotBlank() && domain.isNotBlank()) {
            xmppManager.appString(R.string.error_login_required)
        }
        return AccountRef(localPart, domain)
    }

    private data class AccountRef(val user: String, val host: String)

    /**
     * Counts this user's own messages of the kind that are in the current list. A limit of 0 means
     * no limit. Example: with maxImages 3 and three images sent, a fourth is refused.
     */
    private fun mediaLimitError(kind: String): String? {
        val current = _state.value
        val mine = current.messages.count { it.fromMe && it.kind == kind }
        return when {
            kind == "image" && current.maxImages > 0 && mine >= current.maxImages ->
                context.getString(R.string.anon_image_limit_reached, current.maxImages)
            kind == "video" && current.maxVideos > 0 && mine >= current.maxVideos ->
                context.getString(R.string.anon_video_limit_reached, current.maxVideos)
            kind == "audio" && current.maxAudios > 0 && mine >= current.maxAudios ->
                context.getString(R.string.anon_audio_limit_reached, current.maxAudios)
            // Any kind other than the three media kinds is refused, including "apk" and "file".
            kind !in setOf("image", "video", "audio") ->
                context.getString(R.string.anon_file_not_allowed)
            else -> null
        }
    }

    private fun normalizeOutgoingMediaKind(kind: String, file: File): String {
        val normalized = kind.lowercase()
        // An explicit media kind wins, in any letter case. Otherwise the kind comes from the file
        // extension, and unknown extensions become "file".
        if (normalized in setOf("image", "video", "audio")) return normalized
        return when (file.extension.lowercase()) {
            "jpg", "jpeg", "png", "gif", "webp" -> "image"
            "mp4", "mov", "webm", "mkv" -> "video"
            "mp3", "ogg", "wav", "m4a", "aac" -> "audio"
            "apk" -> "apk"
            else -> "file"
        }
    }
}
