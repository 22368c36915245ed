/*
 * Attachment name, MIME type and bytes; size is recomputed from the array on each read.
 */
package org.zentadex.talk24.data.mail

data class MailAttachmentUpload(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    val size: Long
        get() = bytes.size.toLong()
}
