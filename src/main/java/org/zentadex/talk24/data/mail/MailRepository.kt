/*
 * Wraps a JMAP mail server behind blocking OkHttp calls that use Basic credentials: listing
 * folders and messages, reading one message, moving it, toggling its seen flag and sending mail.
 * Each public operation normalizes the username, then gets a context from fetchMailContext that
 * holds the session and the primary account id. On a cache miss, that method runs activation and
 * then the session request. Requests go through callJmap, which adds the capability list and turns
 * HTTP failures or JMAP error invocations into IOException, after which callers read the first
 * invocation's arguments. Sending uploads attachments, creates a draft in Drafts and submits it
 * with a sender identity.
 */
package org.zentadex.talk24.data.mail

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session document endpoint; fetchSession reads apiUrl, downloadUrl and uploadUrl from the JSON
 * returned here.
 */
private const val JMAP_SESSION_URL = "https://mail.chat-service.example/jmap/session"

/**
 * Fallback API endpoint, used only when the session document has a blank or missing apiUrl.
 */
private const val JMAP_API_URL = "https://mail.chat-service.example/jmap"

/**
 * The three capability URNs below go into the using list of every request that callJmap builds.
 */
private const val JMAP_CORE_CAPABILITY = "urn:ietf:params:jmap:core"

private const val JMAP_MAIL_CAPABILITY = "urn:ietf:params:jmap:mail"

private const val JMAP_SUBMISSION_CAPABILITY = "urn:ietf:params:jmap:submission"

/**
 * Activation endpoint, posted to before each session fetch; it must answer with ok true or the
 * login fails.
 */
private const val MAIL_ACTIVATION_URL = "https://chat-service.example/api/account/activate-mail"

// Session lifetime: 10 minutes
private const val SESSION_TTL_MS = 600_000L

/**
 * Media type for the JSON bodies sent to the activation endpoint and the JMAP API.
 */
private val JSON = "application/json; charset=utf-8".toMediaType()

/**
 * The default client allows 12 seconds to connect and 30 seconds per read or write; a client
 * passed in is also used for activation and uploads.
 */
class MailRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    // Maps the address plus the password's hash code to a context and its creation time; entries
    // are overwritten on refresh but never removed.
    private val contextCache = mutableMapOf<String, CachedMailContext>()

    // Trims and lowercases the name, and appends the service domain to a bare name, so " User1 "
    // becomes "user1@" plus that domain; a value that already contains @ is kept as is.
    fun normalizeAddress(username: String): String {
        val trimmed = username.trim().lowercase()
        return if ("@" in trimmed) trimmed else "$trimmed@chat-service.example"
    }

    // Lists every mailbox of the primary mail account, ordered by role as sortedMailFolders
    // defines.
    fun fetchMailboxes(username: String, password: String): List<MailFolder> {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        val apiUrl = context.session.apiUrl
        // A JMAP invocation is a three-element array of method name, arguments and a call id; this
        // class never reads the call id back.
        val method = JSONArray()
            .put("Mailbox/get")
            .put(JSONObject().put("accountId", context.accountId))
            .put("c1")

        return parseMailboxList(callJmap(address, password, apiUrl, JSONArray().put(method))).sortedMailFolders()
    }

    // Returns at most the 50 newest messages of one mailbox, using two round trips: Email/query
    // for the ids, then Email/get for the list fields.
    fun fetchMessages(username: String, password: String, mailboxId: String): List<MailSummary> {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        val apiUrl = context.session.apiUrl
        val queryMethod = JSONArray()
            .put("Email/query")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("filter", JSONObject().put("inMailbox", mailboxId))
                    .put("sort", JSONArray().put(JSONObject().put("property", "receivedAt").put("isAscending", false)))
                    .put("limit", 50),
            )
            .put("c1")

        val queryResponse = callJmap(address, password, apiUrl, JSONArray().put(queryMethod))
        // Each request carries exactly one method, so index 0 of methodResponses is its response
        // and element 1 holds the arguments; a missing ids array throws JSONException.
        val ids = queryResponse.getJSONArray("methodResponses")
            .getJSONArray(0)
            .getJSONObject(1)
            .getJSONArray("ids")

        // Skips the second request when the mailbox holds no messages.
        if (ids.length() == 0) return emptyList()

        val getMethod = JSONArray()
            .put("Email/get")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("ids", ids)
                    .put(
                        "properties",
                        JSONArray()
                            .put("id")
                            .put("subject")
                            .put("from")
                            .put("receivedAt")
                            .put("preview")
                            .put("keywords"),
                    ),
            )
            .put("c1")

        val response = callJmap(address, password, apiUrl, JSONArray().put(getMethod))
        val list = response.getJSONArray("methodResponses").getJSONArray(0).getJSONObject(1).getJSONArray("list")

        return buildList(list.length()) {
            for (index in 0 until list.length()) {
                val item = list.getJSONObject(index)
                // A message counts as unread unless keywords holds $seen set to true, so a missing
                // keywords object or a false value both read as unread.
                val keywords = item.optJSONObject("keywords")
                // A blank or missing subject becomes "(no subject)"; a missing from, receivedAt or
                // preview becomes an empty string.
                add(
                    MailSummary(
                        id = item.getString("id"),
                        subject = item.optString("subject").ifBlank { "(no subject)" },
                        from = formatAddresses(item.optJSONArray("from")),
                        receivedAt = item.optString("receivedAt"),
                        preview = item.optString("preview"),
                        isUnread = !(keywords?.optBoolean("\$seen") == true),
                    ),
                )
            }
        }
    }

    // Loads one message with its decoded text parts; throws IOException when the returned list has
    // no entry for the id.
    fun fetchMessage(username: String, password: String, id: String): MailMessage {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        val apiUrl = context.session.apiUrl
        // fetchTextBodyValues must be true so that bodyValues holds the text of the textBody parts
        // that extractPlainBody reads.
        val method = JSONArray()
            .put("Email/get")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("ids", JSONArray().put(id))
                    .put(
                        "properties",
                        JSONArray()
                            .put("id")
                            .put("subject")
                            .put("from")
                            .put("to")
                            .put("receivedAt")
                            .put("preview")
                            .put("textBody")
                            .put("bodyValues")
                            .put("keywords"),
                    )
                    .put("fetchTextBodyValues", true),
            )
            .put("c1")

        val response = callJmap(address, password, apiUrl, JSONArray().put(method))
        val item = response.getJSONArray("methodResponses")
            .getJSONArray(0)
            .getJSONObject(1)
            .getJSONArray("list")
            .optJSONObject(0)
            ?: throw IOException("Mail message not found")
        val keywords = item.optJSONObject("keywords")

        // When no text part yields content, the server's preview stands in as the body.
        return MailMessage(
            id = item.getString("id"),
            subject = item.optString("subject").ifBlank { "(no subject)" },
            from = formatAddresses(item.optJSONArray("from")),
            to = formatAddresses(item.optJSONArray("to")),
            receivedAt = item.optString("receivedAt"),
            body = extractPlainBody(item).ifBlank { item.optString("preview") },
            isUnread = !(keywords?.optBoolean("\$seen") == true),
        )
    }

    // Moves the message into the mailbox with role trash or named Trash, creating that mailbox if
    // absent; the message itself is not destroyed.
    fun deleteMessage(username: String, password: String, id: String) {
        moveMessage(username, password, id, "trash", "Trash")
    }

    fun archiveMessage(username: String, password: String, id: String) {
        moveMessage(username, password, id, "archive", "Archive")
    }

    // Spam and not-spam are plain moves into the junk or inbox mailbox, found or created like the
    // others.
    fun markAsSpam(username: String, password: String, id: String) {
        moveMessage(username, password, id, "junk", "Junk")
    }

    fun markAsNotSpam(username: String, password: String, id: String) {
        moveMessage(username, password, id, "inbox", "Inbox")
    }

    // Takes at least three requests: the mailbox lookup (plus a creation when no mailbox matches),
    // a read of the message's current mailboxIds, and the Email/set update.
    private fun moveMessage(
        username: String,
        password: String,
        id: String,
        targetRole: String,
        fallbackName: String,
    ) {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        val target = ensureMailbox(address, password, context, targetRole, fallbackName)
        val currentMailboxIds = fetchEmailMailboxIds(address, password, context, id)
        // Example: a message in inbox i1 moved to trash t1 yields {t1: true, i1: null}; if it
        // already sits in t1, that key stays true and is not nulled.
        val updatedMailboxIds = JSONObject().put(target.id, true)

        currentMailboxIds
            .filterNot { it == target.id }
            .forEach { oldMailboxId -> updatedMailboxIds.put(oldMailboxId, JSONObject.NULL) }

        val apiUrl = context.session.apiUrl
        val method = JSONArray()
            .put("Email/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put(
                        "update",
                        JSONObject().put(
                            id,
                            JSONObject().put("mailboxIds", updatedMailboxIds),
                        ),
                    ),
            )
            .put("c1")

        callJmap(address, password, apiUrl, JSONArray().put(method))
    }

    // Returns the keys of the message's mailboxIds map, or an empty list when the message or the
    // property is absent, in which case the move only sets the target.
    private fun fetchEmailMailboxIds(
        address: String,
        password: String,
        context: MailContext,
        id: String,
    ): List<String> {
        val apiUrl = context.session.apiUrl
        val method = JSONArray()
            .put("Email/get")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("ids", JSONArray().put(id))
                    .put("properties", JSONArray().put("mailboxIds")),
            )
            .put("c1")

        val response = callJmap(address, password, apiUrl, JSONArray().put(method))
        val mailboxIds = response.getJSONArray("methodResponses")
            .getJSONArray(0)
            .getJSONObject(1)
            .optJSONArray("list")
            ?.optJSONObject(0)
            ?.optJSONObject("mailboxIds")
            ?: return emptyList()

        return mailboxIds.keys().asSequence().toList()
    }

    // Both flag helpers patch only keywords/$seen and leave the other keywords untouched.
    fun markAsSeen(username: String, password: String, id: String) {
        updateSeen(username, password, id, true)
    }

    fun markAsUnread(username: String, password: String, id: String) {
        updateSeen(username, password, id, false)
    }

    private fun updateSeen(username: String, password: String, id: String, seen: Boolean) {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        // JMAP patch syntax: true adds the $seen keyword and JSON null removes it.
        val keywords = if (seen) {
            JSONObject().put("keywords/\$seen", true)
        } else {
            JSONObject().put("keywords/\$seen", JSONObject.NULL)
        }
        val apiUrl = context.session.apiUrl
        val method = JSONArray()
            .put("Email/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("update", JSONObject().put(id, keywords)),
            )
            .put("c1")

        callJmap(address, password, apiUrl, JSONArray().put(method))
    }

    // Creates a draft, then submits it in a second request; attachments are uploaded first so the
    // draft can reference their blob ids.
    fun sendEmail(
        username: String,
        password: String,
        to: String,
        subject: String,
        body: String,
        attachments: List<MailAttachmentUpload> = emptyList(),
    ) {
        val address = normalizeAddress(username)
        val context = fetchMailContext(address, password)
        val drafts = ensureMailbox(address, password, context, "drafts", "Drafts")
        val identityId = ensureIdentity(address, password, context)
        // Creation ids only need to be unique within one request; the same id is used below to
        // find the draft's result.
        val draftCreationId = "draft-${System.currentTimeMillis()}"
        val uploadedAttachments = JSONArray()
        attachments.forEach { attachment ->
            uploadedAttachments.put(uploadAttachment(address, password, context, attachment))
        }
        // The draft is marked $seen and placed only in Drafts, and its body is a single text part
        // referenced by the local part id t1.
        val draft = JSONObject()
            .put("from", JSONArray().put(JSONObject().put("email", address)))
            .put("to", parseRecipients(to))
            .put("subject", subject)
            .put("mailboxIds", JSONObject().put(drafts.id, true))
            .put("bodyValues", JSONObject().put("t1", JSONObject().put("value", body).put("charset", "utf-8")))
            .put("textBody", JSONArray().put(JSONObject().put("partId", "t1").put("type", "text/plain")))
            .put("keywords", JSONObject().put("\$seen", true))

        // With attachments, the body becomes a multipart/mixed structure whose first part reuses
        // t1.
        if (uploadedAttachments.length() > 0) {
            draft.put("bodyStructure", buildMessageBodyStructure(uploadedAttachments))
            // JMAP does not accept textBody together with bodyStructure when creating an email, so
            // textBody is dropped once the structure is set.
            draft.remove("textBody")
        }

        val apiUrl = context.session.apiUrl
        val createDraftMethod = JSONArray()
            .put("Email/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put("create", JSONObject().put(draftCreationId, draft)),
            )
            .put("c1")

        val createResponse = callJmap(address, password, apiUrl, JSONArray().put(createDraftMethod))
        val createResult = createResponse.getJSONArray("methodResponses").getJSONArray(0).getJSONObject(1)
        // Per-item failures come back in notCreated rather than as an error invocation, so
        // callJmap does not catch them; the description is preferred over the type in the message.
        createResult.optJSONObject("notCreated")?.optJSONObject(draftCreationId)?.let { error ->
            throw IOException("Mail draft creation failed: ${error.optString("description", error.optString("type"))}")
        }
        // Throws JSONException if the created entry is missing even though notCreated had no
        // entry.
        val emailId = createResult
            .getJSONObject("created")
            .getJSONObject(draftCreationId)
            .getString("id")
        val submissionId = "submit-${System.currentTimeMillis()}"
        val submitApiUrl = context.session.apiUrl

        // The #submissionId back-reference asks the server to destroy the draft once this
        // submission is created, so no copy stays in Drafts; a null envelope lets the server take
        // the sender and recipients from the message headers.
        val submitMethod = JSONArray()
            .put("EmailSubmission/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put(
                        "create",
                        JSONObject().put(
                            submissionId,
                            JSONObject()
                                .put("emailId", emailId)
                                .put("identityId", identityId)
                                .put("envelope", JSONObject.NULL),
                        ),
                    )
                    .put("onSuccessDestroyEmail", JSONArray().put("#$submissionId")),
            )
            .put("c2")

        val submitResponse = callJmap(address, password, submitApiUrl, JSONArray().put(submitMethod))
        // A failed submission leaves the draft in Drafts, because the destroy runs only on
        // success.
        submitResponse.getJSONArray("methodResponses").getJSONArray(0).getJSONObject(1)
            .optJSONObject("notCreated")
            ?.optJSONObject(submissionId)
            ?.let { error ->
                throw IOException("Mail send failed: ${error.optString("description", error.optString("type"))}")
            }
    }

    // On a miss, activation and the session fetch both run and the primary mail account id is
    // read; a session without that id throws JSONException.
    private fun fetchMailContext(address: String, password: String): MailContext {
        val cacheKey = "$address:${password.hashCode()}"
        val now = System.currentTimeMillis()
        val cached = contextCache[cacheKey]
        // Cached contexts are reused for ten minutes
        if (cached != null && now - cached.createdAt < SESSION_TTL_MS) {
            return cached.context
        }

        val session = fetchSessionWithActivation(address, password)
        val accountId = session.json
            .getJSONObject("primaryAccounts")
            .getString(JMAP_MAIL_CAPABILITY)
        val context = MailContext(session, accountId)
        // The entry is stamped with the time read before the network calls, so its window starts
        // before the session was actually fetched.
        contextCache[cacheKey] = CachedMailContext(context, now)
        return context
    }

    // Finds a mailbox by role or by case-insensitive name, fetching the list again on every call;
    // if none matches, it creates one with that name and role.
    private fun ensureMailbox(
        address: String,
        password: String,
        context: MailContext,
        targetRole: String,
        fallbackName: String,
    ): MailFolder {
        val mailboxes = fetchMailboxesWithContext(address, password, context)
        // firstOrNull runs over the role-sorted list, so a folder named Trash with no role (rank
        // 10) loses to a folder with role trash (rank 4).
        mailboxes.firstOrNull { it.role == targetRole || it.name.equals(fallbackName, ignoreCase = true) }
            ?.let { return it }

        val apiUrl = context.session.apiUrl
        // The new mailbox is sent with sortOrder 50, and the returned folder is built locally with
        // unreadCount 0 rather than read back from the server.
        val method = JSONArray()
            .put("Mailbox/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put(
                        "create",
                        JSONObject().put(
                            "newMailbox",
                            JSONObject()
                                .put("name", fallbackName)
                                .put("role", targetRole)
                                .put("sortOrder", 50),
                        ),
                    ),
            )
            .put("c1")

        val response = callJmap(address, password, apiUrl, JSONArray().put(method))
        val created = response.getJSONArray("methodResponses")
            .getJSONArray(0)
            .getJSONObject(1)
            .getJSONObject("created")
            .getJSONObject("newMailbox")
        return MailFolder(
            id = created.getString("id"),
            name = fallbackName,
            role = targetRole,
            unreadCount = 0,
        )
    }

    // Picks the identity whose email equals the address ignoring case, otherwise the first
    // identity with a non-blank id, and creates one under the creation id talk24 only when the
    // list is missing or yields neither.
    private fun ensureIdentity(address: String, password: String, context: MailContext): String {
        val apiUrl = context.session.apiUrl
        val method = JSONArray()
            .put("Identity/get")
            .put(JSONObject().put("accountId", context.accountId))
            .put("i1")

        val response = callJmap(address, password, apiUrl, JSONArray().put(method))
        val items = response.getJSONArray("methodResponses").getJSONArray(0).getJSONObject(1).optJSONArray("list")
        if (items != null) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                if (item.optString("email").equals(address, ignoreCase = true)) {
                    return item.getString("id")
                }
            }
            items.optJSONObject(0)?.optString("id")?.takeIf { it.isNotBlank() }?.let { return it }
        }

        // The new identity's display name is the address's local part, e.g. "user1" for "user1@"
        // plus the domain.
        val createMethod = JSONArray()
            .put("Identity/set")
            .put(
                JSONObject()
                    .put("accountId", context.accountId)
                    .put(
                        "create",
                        JSONObject().put(
                            "talk24",
                            JSONObject()
                                .put("name", address.substringBefore("@"))
                                .put("email", address),
                        ),
                    ),
            )
            .put("i1")

        val createResponse = callJmap(address, password, apiUrl, JSONArray().put(createMethod))
        return createResponse.getJSONArray("methodResponses")
            .getJSONArray(0)
            .getJSONObject(1)
            .getJSONObject("created")
            .getJSONObject("talk24")
            .getString("id")
    }

    // Fetches the session document with Basic credentials; a non-2xx status becomes an IOException
    // carrying up to 160 characters of the body.
    private fun fetchSession(address: String, password: String): JmapSession {
        val request = Request.Builder()
            .url(JMAP_SESSION_URL)
            .header("Authorization", Credentials.basic(address, password))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("Mail login failed: ${response.code} ${body.take(160)}")
            val session = JSONObject(body)
            // A blank or missing apiUrl falls back to the fixed API URL; missing download and
            // upload URLs become empty strings.
            val apiUrl = session.optString("apiUrl").takeIf { it.isNotBlank() } ?: JMAP_API_URL
            return JmapSession(
                json = session,
                apiUrl = apiUrl,
                downloadUrl = session.optString("downloadUrl"),
                uploadUrl = session.optString("uploadUrl"),
            )
        }
    }

    // Activation always comes before the session request, and an activation failure ends the login
    // before any session is fetched.
    private fun fetchSessionWithActivation(address: String, password: String): JmapSession {
        activateMail(address, password)
        return fetchSession(address, password)
    }

    // Same request as fetchMailboxes, but it reuses the context the caller already resolved.
    private fun fetchMailboxesWithContext(address: String, password: String, context: MailContext): List<MailFolder> {
        val apiUrl = context.session.apiUrl
        val method = JSONArray()
            .put("Mailbox/get")
            .put(JSONObject().put("accountId", context.accountId))
            .put("c1")
        return parseMailboxList(callJmap(address, password, apiUrl, JSONArray().put(method))).sortedMailFolders()
    }

    // Uploads the raw bytes to the session's upload URL and returns an attachment part for
    // bodyStructure that points at the stored blob.
    private fun uploadAttachment(
        address: String,
        password: String,
        context: MailContext,
        attachment: MailAttachmentUpload,
    ): JSONObject {
        // Empty attachments and sessions without an upload URL are rejected before any request is
        // sent.
        if (attachment.bytes.isEmpty()) throw IOException("Attachment is empty")
        val uploadUrl = context.session.uploadUrl
        if (uploadUrl.isBlank()) throw IOException("JMAP upload is not available")
        val url = expandUploadUrl(uploadUrl, context.accountId, attachment.name, attachment.mimeType)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", Credentials.basic(address, password))
            .header("Accept", "application/json")
            .post(attachment.bytes.toRequestBody(attachment.mimeType.toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Mail attachment upload failed: ${response.code} ${responseBody.take(180)}")
            }
            val uploaded = JSONObject(responseBody)
            // The server-reported size wins; attachment.size is used only when the response lacks
            // a size.
            return JSONObject()
                .put("blobId", uploaded.getString("blobId"))
                .put("type", attachment.mimeType)
                .put("name", attachment.name)
                .put("size", uploaded.optLong("size", attachment.size))
                .put("disposition", "attachment")
        }
    }

    // The text part t1 comes first, so the body text precedes the attachments in the
    // multipart/mixed message.
    private fun buildMessageBodyStructure(attachments: JSONArray): JSONObject {
        val subParts = JSONArray()
            .put(JSONObject().put("partId", "t1").put("type", "text/plain").put("charset", "utf-8"))
        for (index in 0 until attachments.length()) {
            subParts.put(attachments.getJSONObject(index))
        }
        return JSONObject()
            .put("type", "multipart/mixed")
            .put("subParts", subParts)
    }

    // Fills the upload URL template; name and type are form-encoded, so image/png becomes
    // image%2Fpng and spaces become +, while accountId is inserted as is.
    private fun expandUploadUrl(template: String, accountId: String, name: String, type: String): String {
        return template
            .replace("{accountId}", accountId)
            .replace("{name}", URLEncoder.encode(name, Charsets.UTF_8.name()))
            .replace("{type}", URLEncoder.encode(type, Charsets.UTF_8.name()))
    }

    // Splits on commas and semicolons, drops entries without @ and strips any display name, so
    // "Name <a@b>; c@d" yields a@b and c@d.
    private fun parseRecipients(to: String): JSONArray {
        val recipients = JSONArray()
        val parsedRecipients = to.split(",", ";")
            .map { it.trim() }
            .filter { it.contains("@") }
        // An empty or blank field, or one with no entry containing @, fails with the code
        // mail_recipient_required.
        if (parsedRecipients.isEmpty()) throw IOException("mail_recipient_required")
        for (email in parsedRecipients) {
            recipients.put(JSONObject().put("email", email.substringAfter("<", email).substringBefore(">").trim()))
        }
        return recipients
    }

    // Posts the credentials as JSON with no Authorization header; a non-2xx status and an ok flag
    // that is false or missing both count as failure.
    private fun activateMail(address: String, password: String) {
        val body = JSONObject()
            .put("username", address)
            .put("password", password)
            .toString()
        val request = Request.Builder()
            .url(MAIL_ACTIVATION_URL)
            .header("Accept", "application/json")
            .post(body.toRequestBody(JSON))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Mail activation failed: ${response.code} ${responseBody.take(120)}")
            }
            val json = JSONObject(responseBody)
            if (!json.optBoolean("ok")) {
                throw IOException("Mail activation failed: ${json.optString("code")}")
            }
        }
    }

    // Sends one JMAP request and checks every invocation in the response for errors before
    // returning the parsed JSON whole.
    private fun callJmap(address: String, password: String, apiUrl: String, methodCalls: JSONArray): JSONObject {
        val body = JSONObject()
            .put(
                "using",
                JSONArray()
                    .put(JMAP_CORE_CAPABILITY)
                    .put(JMAP_MAIL_CAPABILITY)
                    .put(JMAP_SUBMISSION_CAPABILITY),
            )
            .put("methodCalls", methodCalls)
            .toString()
            // Undo org.json's escaping of forward slashes
            .replace("\\/", "/")

        val request = Request.Builder()
            .url(apiUrl)
            .header("Authorization", Credentials.basic(address, password))
            .header("Accept", "application/json")
            .post(body.toRequestBody(JSON))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("JMAP request failed: ${response.code} ${responseBody.take(220)}")
            val json = JSONObject(responseBody)
            val methodResponses = json.optJSONArray("methodResponses")
            if (methodResponses != null) {
                // Any error invocation aborts with an IOException, even if others succeeded, so
                // callers only ever read normal results.
                for (index in 0 until methodResponses.length()) {
                    val methodResponse = methodResponses.optJSONArray(index) ?: continue
                    if (methodResponse.optString(0) == "error") {
                        val error = methodResponse.optJSONObject(1)
                        val type = error?.optString("type").orEmpty()
                        val description = error?.optString("description").orEmpty()
                        throw IOException("JMAP method failed: $type $description".trim())
                    }
                }
            }
            return json
        }
    }

    // Reads the Mailbox/get list; id and name are required, a blank role becomes null, and a
    // missing unreadEmails count becomes 0.
    private fun parseMailboxList(response: JSONObject): List<MailFolder> {
        val list = response.getJSONArray("methodResponses").getJSONArray(0).getJSONObject(1).getJSONArray("list")
        return buildList(list.length()) {
            for (index in 0 until list.length()) {
                val item = list.getJSONObject(index)
                add(
                    MailFolder(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        role = item.optString("role").takeIf { it.isNotBlank() },
                        unreadCount = item.optInt("unreadEmails", 0),
                    ),
                )
            }
        }
    }

    // sortedBy is stable, so folders with an unlisted or null role all rank 10 and keep the
    // server's order after the six known roles.
    private fun List<MailFolder>.sortedMailFolders(): List<MailFolder> {
        return sortedBy {
            when (it.role) {
                "inbox" -> 0
                "sent" -> 1
                "drafts" -> 2
                "archive" -> 3
                "trash" -> 4
                "junk" -> 5
                else -> 10
            }
        }
    }

    // Joins entries with commas, each as "name <email>", or just the email when the name is blank;
    // a null array gives an empty string.
    private fun formatAddresses(addresses: JSONArray?): String {
        if (addresses == null) return ""
        return (0 until addresses.length()).joinToString(", ") { index ->
            val address = addresses.getJSONObject(index)
            val name = address.optString("name")
            val email = address.optString("email")
            if (name.isNotBlank()) "$name <$email>" else email
        }
    }

    // Joins the values of all textBody parts with a blank line between them; a part without a
    // value adds nothing, and missing bodyValues or textBody give an empty result.
    private fun extractPlainBody(email: JSONObject): String {
        val bodyValues = email.optJSONObject("bodyValues") ?: return ""
        val textBody = email.optJSONArray("textBody") ?: return ""
        return (0 until textBody.length()).joinToString("\n\n") { index ->
            val partId = textBody.getJSONObject(index).optString("partId")
            bodyValues.optJSONObject(partId)?.optString("value").orEmpty()
        }.trim()
    }
}
