/*
 * Keeps no draft state of its own: it reads and writes the draft text and reply target through the
 * supplied lambdas, and hands sends, uploads and typing notifications to XmppManager on the given
 * scope. sendMessage either sends a "!yt" command to the search callback or clears the draft and
 * reply before launching the send. onTextChanged debounces chat-state notifications in one-to-one
 * chats only, and cancel drops any still-pending one.
 */
package org.zentadex.talk24.ui.chat.controllers

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jivesoftware.smackx.chatstates.ChatState
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ChatMessage

class ChatComposerController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val getMessageText: () -> String,
    private val setMessageText: (String) -> Unit,
    private val getReplyingTo: () -> ChatMessage?,
    private val setReplyingTo: (ChatMessage?) -> Unit,
    private val searchYouTube: (String) -> Unit
) {
    /**
     * Holds the pending debounced chat-state send, so each new keystroke can cancel the previous
     * one before it fires.
     */
    private var chatStateJob: Job? = null

    fun sendMessage() {
        val text = getMessageText()
        if (text.isNotBlank()) {
            // "!yt" or "!yt <query>" runs a YouTube search instead of sending a message
            val ytRegex = Regex("^!yt\\s*", RegexOption.IGNORE_CASE)
            // Both checks are needed so that text like "!ytfoo" is sent as a normal message; "!yt
            // cats" searches for "cats", and a bare "!YT" passes an empty query to the search
            // callback.
            if (text.trim().equals("!yt", ignoreCase = true) || text.trim().startsWith("!yt ", ignoreCase = true)) {
                val query = text.trim().replaceFirst(ytRegex, "")
                searchYouTube(query.trim())
                return
            }

            val reply = getReplyingTo()
            // The reply is captured before the draft and reply are cleared, so the launched send
            // still carries it even though the UI resets immediately.
            setMessageText("")
            setReplyingTo(null)
            scope.launch {
                if (isGroupChat) {
                    xmppManager.sendGroupMessage(contactJid, text, reply)
                } else {
                    xmppManager.sendMessage(contactJid, text, reply)
                }
            }
        }
    }

    fun sendFile(file: File) {
        scope.launch {
            xmppManager.uploadAndSendFile(contactJid, file, isGroupChat)
        }
    }

    fun onTextChanged(text: String) {
        setMessageText(text)
        if (!isGroupChat) {
            // Typing "h" then "i" within 250 ms cancels the first job, so only one composing state
            // is sent; clearing the field sends active instead.
            chatStateJob?.cancel()
            chatStateJob = scope.launch {
                delay(250)
                xmppManager.sendChatState(
                    contactJid,
                    if (text.isEmpty()) ChatState.active
                    else ChatState.composing
                )
            }
        }
    }

    fun mentionNickname(nickname: String) {
        val mention = "@$nickname: "
        val currentText = getMessageText()
        // Skipping an existing mention keeps repeated taps from adding duplicates; otherwise the
        // mention is appended after a single space.
        if (!currentText.contains(mention)) {
            setMessageText(if (currentText.isBlank()) mention else "$currentText $mention")
        }
    }

    fun cancel() {
        chatStateJob?.cancel()
        chatStateJob = null
    }
}
