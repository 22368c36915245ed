/*
 * Carries one attachment on the compose screen: its name, MIME type, size and raw bytes.
 */
package org.zentadex.talk24.ui.mail

data class MailComposeAttachmentUi(
    val name: String,
    val mimeType: String,
    val size: Long,
    val bytes: ByteArray
)
