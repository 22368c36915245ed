/*
 * Uploads a local file to the server's HTTP upload service through Smack's HttpFileUploadManager
 * and returns or sends the resulting URL. uploadAndSendFile checks the connection, raises the
 * uploading flag and runs uploadHttpFileAndSend on the IO dispatcher. That method discovers the
 * service, checks the size limit, uploads, attaches out-of-band and stateless file-sharing
 * extensions carrying a SHA-256 hash, and then hands everything to the group or direct send
 * callback. uploadFile repeats the upload steps but returns the URL to its caller and lets
 * failures propagate instead of reporting them.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.text.format.Formatter
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager
import org.zentadex.talk24.R
import org.zentadex.talk24.util.OOBData
import org.zentadex.talk24.util.StatelessFileSharingElement

class XmppMediaHandler(
    context: Context,
    scope: CoroutineScope,
    private val sendGroupMessage: suspend (to: String, body: String, extensions: List<ExtensionElement>) -> Unit,
    private val sendMessage: suspend (to: String, body: String, extensions: List<ExtensionElement>) -> Unit,
    private val reportError: (operation: String, throwable: Throwable) -> Unit
) : XmppBaseHandler(context, scope) {

    /**
     * True only while uploadAndSendFile's IO block runs; uploadFile never changes it.
     */
    private val _isUploading = MutableStateFlow(false)

    @Suppress("unused")
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    suspend fun uploadAndSendFile(to: String, file: File, isGroupChat: Boolean) {
        // With no connection or no authentication, the method returns without reporting anything,
        // and the flag is never raised.
        val connection: AbstractXMPPConnection = getConnection() ?: return
        if (!connection.isAuthenticated) return

        _isUploading.value = true
        withContext(Dispatchers.IO) {
            try {
                uploadHttpFileAndSend(to, file, isGroupChat)
            } catch (throwable: Throwable) {
                // Catching Throwable also catches the IllegalStateException for a missing upload
                // service and the IllegalArgumentException for an oversized file, so all of them
                // reach reportError under one operation name.
                reportError("uploadAndSendFile", throwable)
            }
        }
        // Upload failures are caught inside withContext, so the flag is still reset after them.
        _isUploading.value = false
    }

    /**
     * Returns the uploaded file's URL; a missing connection, a missing service or a size violation
     * is thrown to the caller with a localized message.
     */
    suspend fun uploadFile(file: File): String {
        return withContext(Dispatchers.IO) {
            val connection = getConnection()
                ?: error(getContext().getString(R.string.error_server_unavailable))
            if (!connection.isAuthenticated) {
                error(getContext().getString(R.string.error_server_unavailable))
            }

            val httpUploadManager = HttpFileUploadManager.getInstanceFor(connection)
            // Discovery runs only until it succeeds once; the check below turns a server without
            // the service into an IllegalStateException.
            if (!httpUploadManager.isUploadServiceDiscovered) {
                httpUploadManager.discoverUploadService()
            }
            check(httpUploadManager.isUploadServiceDiscovered) {
                getContext().getString(R.string.error_http_upload_not_supported)
            }

            val uploadService = httpUploadManager.defaultUploadService
            // A null default service skips the size check entirely; otherwise the service's limit
            // is formatted into readable units for the error text.
            if (uploadService != null && !uploadService.acceptsFileOfSize(file.length())) {
                val formattedMaxSize = Formatter.formatFileSize(getContext(), uploadService.getMaxFileSize())
                throw IllegalArgumentException(
                    getContext().getString(
                        R.string.error_http_upload_file_too_large,
                        file.name,
                        formattedMaxSize
                    )
                )
            }

            httpUploadManager.uploadFile(file).toString()
        }
    }

    @Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class,
        SmackException::class, XMPPException.XMPPErrorException::class)
    private suspend fun uploadHttpFileAndSend(to: String, file: File, isGroupChat: Boolean) {
        // Relies on the caller having already checked the connection; if the connection drops in
        // between, the resulting exception is caught and reported by uploadAndSendFile.
        val connection = getConnection()!!
        val httpUploadManager = HttpFileUploadManager.getInstanceFor(connection)
        if (!httpUploadManager.isUploadServiceDiscovered) {
            httpUploadManager.discoverUploadService()
        }
        check(httpUploadManager.isUploadServiceDiscovered) {
            getContext().getString(R.string.error_http_upload_not_supported)
        }

        val uploadService = httpUploadManager.defaultUploadService
        val fileSize = file.length()
        if (uploadService != null && !uploadService.acceptsFileOfSize(fileSize)) {
            val formattedMaxSize = Formatter.formatFileSize(getContext(), uploadService.getMaxFileSize())
            throw IllegalArgumentException(
                getContext().getString(R.string.error_http_upload_file_too_large, file.name, formattedMaxSize)
            )
        }

        val url = httpUploadManager.uploadFile(file).toString()
        // The bare URL is the body, so clients that ignore the extensions still show a link.
        val body = url
        val extensions = buildModernFileExtensions(url, file)

        if (isGroupChat) {
            sendGroupMessage(to, body, extensions)
        } else {
            sendMessage(to, body, extensions)
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun buildModernFileExtensions(url: String, file: File): List<ExtensionElement> {
        // Falls back to the generic binary type when the file name's extension maps to no known
        // type.
        val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val sha256 = sha256Base64(file)

        // A zero-length file passes null as its size rather than 0.
        return listOf(
            OOBData(url, file.name),
            StatelessFileSharingElement(
                url,
                file.name,
                mimeType,
                file.length().takeIf { it > 0 },
                sha256
            )
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256Base64(file: File): String {
        // Reads the whole file a second time, after the upload has finished.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                // A zero-byte read is skipped; only -1 (end of stream) ends the loop.
                if (read > 0) {
                    digest.update(buffer, 0, read)
                }
            }
        }
        // NO_WRAP keeps the 32-byte digest as a single 44-character line with no trailing newline.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }
}
