package org.zentadex.talk24.ui.mail

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.mail.MailFolder
import org.zentadex.talk24.data.mail.MailMessage
import org.zentadex.talk24.data.mail.MailSummary

/** What the mail screen shows; MailViewModel replaces it through copy(). */
data class MailUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val accountLabel: String = "",
    val folders: List<MailFolder> = emptyList(),
    val selectedFolderId: String? = null,
    val messages: List<MailSummary> = emptyList(),
    val selectedMessage: MailMessage? = null,
    val isComposing: Boolean = false,
    /** True once the mailboxes of an entitled account were read. */
    val hasLoaded: Boolean = false,
    /** The entitlement's status from talk24-store/mail-status. */
    val stateLabel: String = "",
    val expiresAt: Long = 0L,
)

/** The answer of talk24-store/mail-status. */
data class MailEntitlement(val enabled: Boolean, val status: String, val expiresAt: Long)

/** The form's fields by name, each with its values; a later field of the same name wins. */
internal fun DataForm?.mailFormValues(): Map<String, List<String>> =
    this?.fields?.associate { it.fieldName to it.valuesAsString }.orEmpty()
