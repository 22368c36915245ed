/*
 * Backs the mail screen: it checks mail access for the signed-in user over XMPP, then loads
 * folders, messages and single messages from MailRepository and sends, moves and flags mail
 * through it. Every operation reads the stored username and password fresh from the settings flow
 * and runs on the IO dispatcher. Results go into one MailUiState flow, while the draft being
 * written is kept in separate Compose state. Actions that move mail end by calling refresh, and
 * folder fetches check the current selection before writing so that a slower, older fetch does not
 * replace a newer list.
 */
package org.zentadex.talk24.ui.mail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.data.mail.MailAttachmentUpload
import org.zentadex.talk24.data.mail.MailMessage
import org.zentadex.talk24.data.mail.MailRepository

/** 10 MiB, 10,485,760 bytes: the largest attachment a mail takes. */
internal const val MAIL_ATTACHMENT_MAX_BYTES = 10 * 1024 * 1024

class MailViewModel(
    private val settingsRepository: AppSettingsRepository,
    private val xmppManager: XmppManager,
    private val mailRepository: MailRepository = MailRepository()
) : ViewModel() {
    /**
     * Every change replaces the whole value with a copy of the current one, with only some fields
     * changed.
     */
    private val _state = MutableStateFlow(MailUiState())
    val state: StateFlow<MailUiState> = _state.asStateFlow()

    /**
     * The draft lives in Compose state rather than in MailUiState, so typing in the draft does not
     * emit a new MailUiState.
     */
    var composeTo by mutableStateOf("")
    var composeSubject by mutableStateOf("")
    var composeBody by mutableStateOf("")
    var composeAttachments by mutableStateOf<List<MailComposeAttachmentUi>>(emptyList())
    var isSending by mutableStateOf(false)

    /**
     * Loading starts as soon as the view model is created, with no call needed from the screen.
     */
    init { refresh() }

    /**
     * The entitlement check comes first, and a disabled account returns before any mailbox request
     * is made.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val settings = settingsRepository.settingsFlow.first()
                val accountLabel = mailRepository.normalizeAddress(settings.lastUsername)
                val entitlement = loadMailEntitlement()
                if (!entitlement.enabled) {
                    // A disabled account clears folders, messages, the open message and the draft
                    // flag, and sets hasLoaded back to false.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        accountLabel = accountLabel,
                        folders = emptyList(),
                        selectedFolderId = null,
                        messages = emptyList(),
                        selectedMessage = null,
                        isComposing = false,
                        hasLoaded = false,
                        stateLabel = entitlement.status,
                        expiresAt = entitlement.expiresAt
                    )
                    return@launch
                }
                val folders = mailRepository.fetchMailboxes(settings.lastUsername, settings.lastPassword)
                // Keeps the current folder if one is set; otherwise it picks the folder with role
                // "inbox", then the first folder. Example: with nothing selected, [Sent,
                // Inbox(role inbox)] gives Inbox's id. It is null only when nothing is selected
                // and the server returns no folders.
                val folderId = _state.value.selectedFolderId
                    ?: folders.firstOrNull { it.role == "inbox" }?.id
                    ?: folders.firstOrNull()?.id
                if (folderId != null) {
                    val messages = mailRepository.fetchMessages(settings.lastUsername, settings.lastPassword, folderId)
                    // A folder picked while this fetch ran stays selected, and its own fetch fills
                    // the list.
                    val latestFolderId = _state.value.selectedFolderId ?: folderId
                    _state.value = _state.value.copy(
                        isLoading = false,
                        accountLabel = accountLabel,
                        folders = folders,
                        selectedFolderId = latestFolderId,
                        messages = if (latestFolderId == folderId) messages else _state.value.messages,
                        hasLoaded = true,
                        stateLabel = entitlement.status,
                        expiresAt = entitlement.expiresAt
                    )
                } else {
                    // With no folder to show, the existing message list is left as it is.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        accountLabel = accountLabel,
                        folders = folders,
                        hasLoaded = true,
                        stateLabel = entitlement.status,
                        expiresAt = entitlement.expiresAt
                    )
                }
            } catch (e: Throwable) {
                // Exception messages can be null, which leaves error empty even though the refresh
                // failed.
                _state.value = _state.value.copy(error = e.message, isLoading = false)
            }
        }
    }

    fun selectFolder(id: String) {
        // Changing folder also closes the open message and the draft before the new list is
        // fetched.
        _state.value = _state.value.copy(selectedFolderId = id, selectedMessage = null, isComposing = false)
        refreshMessagesOnly()
    }

    private fun refreshMessagesOnly() {
        viewModelScope.launch(Dispatchers.IO) {
            val current = _state.value
            // Without a selected folder nothing is fetched and the loading flag is not touched.
            val folderId = current.selectedFolderId ?: return@launch
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val settings = settingsRepository.settingsFlow.first()
                val messages = mailRepository.fetchMessages(settings.lastUsername, settings.lastPassword, folderId)
                // If another folder was picked while this fetch ran, its result is dropped so it
                // cannot replace the newer folder's list.
                if (_state.value.selectedFolderId == folderId) {
                    _state.value = _state.value.copy(isLoading = false, messages = messages, selectedMessage = null, error = null)
                }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = e.message, isLoading = false)
            }
        }
    }

    fun openMessage(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val settings = settingsRepository.settingsFlow.first()
                val message = mailRepository.fetchMessage(settings.lastUsername, settings.lastPassword, id)
                if (message.isUnread) {
                    // Marking as seen runs as a child coroutine whose failure is swallowed, so it
                    // never blocks or fails the opening; the message shown keeps its fetched
                    // unread flag.
                    launch { runCatching { mailRepository.markAsSeen(settings.lastUsername, settings.lastPassword, id) } }
                }
                _state.value = _state.value.copy(isLoading = false, selectedMessage = message, error = null)
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = e.message, isLoading = false)
            }
        }
    }

    /**
     * Starting a draft always clears earlier attachments and closes any open message.
     */
    fun startCompose(to: String = "", subject: String = "", body: String = "") {
        composeTo = to
        composeSubject = subject
        composeBody = body
        composeAttachments = emptyList()
        _state.value = _state.value.copy(isComposing = true, selectedMessage = null)
    }

    fun replyTo(message: MailMessage) = startCompose(
        to = message.from.substringAfter("<", message.from).substringBefore(">").trim(),
        subject = if (message.subject.startsWith("Re:", true)) message.subject else "Re: ${message.subject}",
        body = "\n\n----\n${message.body.lines().joinToString("\n") { "> $it" }}"
    )

    /**
     * The recipient is left empty, and the original headers are written into the body above the
     * full text.
     */
    fun forward(message: MailMessage) = startCompose(
        subject = if (message.subject.startsWith("Fwd:", true)) message.subject else "Fwd: ${message.subject}",
        body = "\n\n----\nFrom: ${message.from}\nTo: ${message.to}\nDate: ${message.receivedAt}\nSubject: ${message.subject}\n\n${message.body}"
    )

    /**
     * Only the attachments are dropped; the address, subject and body stay for the next
     * startCompose to overwrite.
     */
    fun closeCompose() {
        composeAttachments = emptyList()
        _state.value = _state.value.copy(isComposing = false)
    }

    /**
     * Empty data is ignored without an error. The count is checked before the size, so a sixth
     * file of 1 byte gets the limit error. A file of exactly 10,485,760 bytes is accepted. These
     * errors are fixed keys, unlike the exception messages set elsewhere.
     */
    fun addAttachment(name: String, mimeType: String, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        if (composeAttachments.size >= 5) {
            _state.value = _state.value.copy(error = "mail_attachment_limit")
            return
        }
        if (bytes.size > MAIL_ATTACHMENT_MAX_BYTES) {
            _state.value = _state.value.copy(error = "mail_attachment_too_large")
            return
        }
        val cleanName = name.ifBlank { "attachment" }
        val cleanMime = mimeType.ifBlank { "application/octet-stream" }
        composeAttachments = composeAttachments + MailComposeAttachmentUi(
            name = cleanName,
            mimeType = cleanMime,
            size = bytes.size.toLong(),
            bytes = bytes
        )
    }

    /**
     * Sets the same error as an oversized addAttachment without needing the bytes.
     */
    fun rejectLargeAttachment() {
        _state.value = _state.value.copy(error = "mail_attachment_too_large")
    }

    fun removeAttachment(index: Int) {
        // An index outside the list leaves the attachments unchanged.
        composeAttachments = composeAttachments.filterIndexed { i, _ -> i != index }
    }

    fun sendEmail() {
        // A blank recipient returns without an error and without setting isSending.
        if (composeTo.isBlank()) return
        isSending = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val settings = settingsRepository.settingsFlow.first()
                // The draft fields are read when this coroutine runs. The recipient and subject
                // are trimmed, but the body is sent as written.
                mailRepository.sendEmail(settings.lastUsername, settings.lastPassword, composeTo.trim(), composeSubject.trim(), composeBody, composeAttachments.map { MailAttachmentUpload(it.name, it.mimeType, it.bytes) })
                // After success, the flag, the draft and the reload go back to the main
                // dispatcher; after failure, the draft stays open for another try.
                launch(Dispatchers.Main) { isSending = false; closeCompose(); refresh() }
            } catch (e: Throwable) {
                launch(Dispatchers.Main) { isSending = false; _state.value = _state.value.copy(error = e.message) }
            }
        }
    }

    /**
     * All four actions share moveMessage, so each one closes the open message and reloads folders
     * and the list.
     */
    fun deleteMessage(id: String) = moveMessage(id) { u, p -> mailRepository.deleteMessage(u, p, id) }
    fun archiveMessage(id: String) = moveMessage(id) { u, p -> mailRepository.archiveMessage(u, p, id) }
    fun markSpam(id: String) = moveMessage(id) { u, p -> mailRepository.markAsSpam(u, p, id) }
    fun markNotSpam(id: String) = moveMessage(id) { u, p -> mailRepository.markAsNotSpam(u, p, id) }

    fun markUnread(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val settings = settingsRepository.settingsFlow.first()
                mailRepository.markAsUnread(settings.lastUsername, settings.lastPassword, id)
                // Only the open message's flag is changed; the message list keeps its old flag
                // until the next fetch.
                _state.value = _state.value.copy(selectedMessage = _state.value.selectedMessage?.let { if (it.id == id) it.copy(isUnread = true) else it })
            } catch (t: Throwable) { _state.value = _state.value.copy(error = t.message) }
        }
    }

    private fun moveMessage(id: String, action: suspend (String, String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The loading flag set here is cleared by the refresh that follows, or by the error
            // branch.
            _state.value = _state.value.copy(isLoading = true)
            try {
                val settings = settingsRepository.settingsFlow.first(); action(settings.lastUsername, settings.lastPassword)
                _state.value = _state.value.copy(selectedMessage = null)
                // refresh starts its own coroutine, so this one ends without waiting for the
                // reload.
                refresh()
            } catch (t: Throwable) { _state.value = _state.value.copy(error = t.message, isLoading = false) }
        }
    }

    /**
     * Closing a message also clears any pending error.
     */
    fun closeMessage() { _state.value = _state.value.copy(selectedMessage = null, error = null) }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    // Asks the account's domain via an ad-hoc command whether mail is enabled for this user.
    private suspend fun loadMailEntitlement(): MailEntitlement {
        val settings = settingsRepository.settingsFlow.first()
        val bareJid = (xmppManager.getAuthenticatedUserJid().first() ?: settings.lastUsername).substringBefore("/")
        // Gives the part after "@", or the settings host when there is no "@" or the part after it
        // is blank.
        val brandProxy = bareJid.substringAfter("@", settings.host).ifBlank { settings.host }
        val response = xmppManager.executeAdHocCommand(brandProxy, "talk24-store/mail-status")
        val values = response.mailFormValues()
        // Enabled only when the first "enabled" value equals "true" in any case; a missing field
        // gives false.
        val enabled = values["enabled"]?.firstOrNull().equals("true", ignoreCase = true)
        // A missing or blank status is reported as "inactive".
        val status = values["status"]?.firstOrNull().orEmpty().ifBlank { "inactive" }
        // A missing or non-numeric expiry becomes 0.
        val expiresAt = values["expires_at"]?.firstOrNull()?.toLongOrNull() ?: 0L
        return MailEntitlement(enabled, status, expiresAt)
    }
}
