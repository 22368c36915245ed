/*
 * Declares Room queries over the chat_messages table, each scoped to one owning account through
 * sourceAccountJid so several accounts can share the table without seeing each other's rows. Reads
 * come either as Flows that re-emit when the table changes or as suspend one-shot snapshots.
 * Writes are suspend inserts, updates and deletes. Several queries match a contact under more than
 * one stored spelling of its JID, and callers pass each variant to be covered.
 */
package org.zentadex.talk24.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread

@Dao
interface ChatMessageDao {
    /**
     * Returns each contact's newest message as its thread row, newest thread first. The join
     * matches on exact timestamp, so two messages tied at a contact's latest timestamp both come
     * back as separate rows.
     */
    @Query(
        """
        SELECT m.* FROM chat_messages m
        INNER JOIN (
            SELECT contactJid, MAX(timestamp) AS latestTimestamp
            FROM chat_messages
            WHERE sourceAccountJid = :ownerJid
            GROUP BY contactJid
        ) latest
            ON m.contactJid = latest.contactJid
            AND m.timestamp = latest.latestTimestamp
        WHERE m.sourceAccountJid = :ownerJid
        ORDER BY m.timestamp DESC
        """
    )
    fun getOpenChats(ownerJid: String): Flow<List<OpenChatThread>>

    /**
     * Works like getOpenChats across several accounts. Grouping by contact and account keeps a
     * contact reached from two accounts as two threads, and an empty ownerJids list returns no
     * rows.
     */
    @Query(
        """
        SELECT m.* FROM chat_messages m
        INNER JOIN (
            SELECT contactJid, sourceAccountJid, MAX(timestamp) AS latestTimestamp
            FROM chat_messages
            WHERE sourceAccountJid IN (:ownerJids)
            GROUP BY contactJid, sourceAccountJid
        ) latest
            ON m.contactJid = latest.contactJid
            AND m.sourceAccountJid = latest.sourceAccountJid
            AND m.timestamp = latest.latestTimestamp
        WHERE m.sourceAccountJid IN (:ownerJids)
        ORDER BY m.timestamp DESC
        """
    )
    fun getOpenChatsForOwners(ownerJids: List<String>): Flow<List<OpenChatThread>>

    /**
     * Call entries are recognized by a mediaUrlsSerialized value starting with call:, not by
     * message type. deleteCallLog uses the same prefix rule to decide what it removes.
     */
    @Query("SELECT * FROM chat_messages WHERE sourceAccountJid = :ownerJid AND mediaUrlsSerialized LIKE 'call:%' ORDER BY timestamp DESC")
    fun getCallLog(ownerJid: String): Flow<List<ChatMessage>>

    @Query("DELETE FROM chat_messages WHERE sourceAccountJid = :ownerJid AND mediaUrlsSerialized LIKE 'call:%'")
    suspend fun deleteCallLog(ownerJid: String)

    @Query("SELECT * FROM chat_messages WHERE contactJid = :contactJid AND sourceAccountJid = :ownerJid ORDER BY timestamp ASC")
    fun getMessagesForContact(contactJid: String, ownerJid: String): Flow<List<ChatMessage>>

    /**
     * Matches a contact under any of three stored spellings of its JID, so rows saved under
     * another form still appear in one conversation.
     */
    @Query("SELECT * FROM chat_messages WHERE (contactJid = :exactJid OR contactJid = :normalizedJid OR contactJid = :legacyLocalPart) AND sourceAccountJid = :ownerJid ORDER BY timestamp ASC")
    fun getMessagesForContactVariants(
        exactJid: String,
        normalizedJid: String,
        legacyLocalPart: String,
        ownerJid: String,
    ): Flow<List<ChatMessage>>

    @Query("SELECT * FROM chat_messages WHERE contactJid = :contactJid AND sourceAccountJid = :ownerJid AND isStarred = 1 ORDER BY timestamp DESC")
    fun getStarredMessagesForContact(contactJid: String, ownerJid: String): Flow<List<ChatMessage>>

    @Query("SELECT * FROM chat_messages WHERE contactJid = :contactJid AND sourceAccountJid = :ownerJid ORDER BY timestamp ASC")
    suspend fun getMessagesForContactSnapshot(contactJid: String, ownerJid: String): List<ChatMessage>

    /**
     * Returns the newest limit messages in descending order; a chronological view has to reverse
     * them.
     */
    @Query("SELECT * FROM chat_messages WHERE contactJid = :contactJid AND sourceAccountJid = :ownerJid ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentMessages(contactJid: String, limit: Int, ownerJid: String): List<ChatMessage>

    /**
     * A case-insensitive substring match: the query is spliced into the LIKE pattern, so % and _
     * in it act as wildcards, and an empty query matches every non-null body.
     */
    @Query("SELECT * FROM chat_messages WHERE sourceAccountJid = :ownerJid AND body LIKE '%' || :query || '%' COLLATE NOCASE ORDER BY timestamp DESC")
    suspend fun searchAllMessages(query: String, ownerJid: String): List<ChatMessage>

    @Insert
    suspend fun insertMessage(message: ChatMessage): Long

    /**
     * Updates every row with that stanza id for the account, so rows sharing an id all take the
     * same status.
     */
    @Query("UPDATE chat_messages SET status = :status WHERE stanzaId = :stanzaId AND sourceAccountJid = :ownerJid")
    suspend fun updateMessageStatus(stanzaId: String, status: MessageStatus, ownerJid: String)

    @Query("SELECT EXISTS(SELECT 1 FROM chat_messages WHERE stanzaId = :stanzaId AND sourceAccountJid = :ownerJid)")
    suspend fun messageExistsByStanzaId(stanzaId: String, ownerJid: String): Boolean

    /**
     * A row counts as a duplicate when every listed field matches and the timestamps differ by at
     * most windowMs. For example, with windowMs 2000 and a stored 10000, a new 11500 matches and a
     * new 12500 does not.
     */
    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM chat_messages
            WHERE sourceAccountJid = :ownerJid
              AND contactJid = :contactJid
              AND isGroupChat = :isGroupChat
              AND isSentByMe = :isSentByMe
              AND type = :type
              AND body = :body
              AND mediaUrlsSerialized = :mediaUrlsSerialized
              AND senderNickname = :senderNickname
              AND ABS(timestamp - :timestamp) <= :windowMs
        )
    """)
    suspend fun duplicateMessageExists(
        ownerJid: String,
        contactJid: String,
        isGroupChat: Boolean,
        isSentByMe: Boolean,
        type: MessageType,
        body: String,
        mediaUrlsSerialized: String,
        senderNickname: String,
        timestamp: Long,
        windowMs: Long,
    ): Boolean

    @Query("SELECT * FROM chat_messages WHERE id = :id AND sourceAccountJid = :ownerJid LIMIT 1")
    suspend fun getMessageById(id: Long, ownerJid: String): ChatMessage?

    @Query(
        """
        SELECT * FROM chat_messages
        WHERE stanzaId = :stanzaId AND sourceAccountJid = :ownerJid
        ORDER BY
            CASE status
                WHEN 'ERROR' THEN 0
                WHEN 'SENDING' THEN 1
                WHEN 'PENDING' THEN 1
                WHEN 'RECEIVED' THEN 1
                WHEN 'SENT' THEN 2
                WHEN 'DELIVERED' THEN 3
                WHEN 'READ' THEN 4
                ELSE 0
            END DESC,
            id DESC
        LIMIT 1
        """
    )
    /**
     * When several rows share a stanza id, this picks the most advanced status. READ ranks above
     * DELIVERED, DELIVERED above SENT, SENDING, PENDING and RECEIVED share a middle rank, and
     * ERROR or any unlisted status ranks lowest. Ties go to the highest id, and rows SENT id 5 and
     * DELIVERED id 3 return id 3.
     */
    suspend fun getMessageByStanzaId(stanzaId: String, ownerJid: String): ChatMessage?

    @Query("DELETE FROM chat_messages WHERE contactJid = :contactJid AND sourceAccountJid = :ownerJid")
    suspend fun deleteMessagesForContact(contactJid: String, ownerJid: String)

    /**
     * Adds a fourth, MUC-prefixed spelling to the three variants, so clearing a conversation
     * removes rows stored under any of these forms.
     */
    @Query("""
        DELETE FROM chat_messages
        WHERE (contactJid = :exactJid OR contactJid = :normalizedJid OR contactJid = :legacyLocalPart OR contactJid = :mucPrefixedJid)
          AND sourceAccountJid = :ownerJid
    """)
    suspend fun deleteMessagesForContactVariants(
        exactJid: String,
        normalizedJid: String,
        legacyLocalPart: String,
        mucPrefixedJid: String,
        ownerJid: String,
    )

    @Query("DELETE FROM chat_messages WHERE contactJid IN (:contactJids) AND sourceAccountJid = :ownerJid")
    suspend fun deleteMessagesForContacts(contactJids: List<String>, ownerJid: String)

    @Query("DELETE FROM chat_messages WHERE id = :id AND sourceAccountJid = :ownerJid")
    suspend fun deleteMessageById(id: Long, ownerJid: String)

    @Query("DELETE FROM chat_messages WHERE sourceAccountJid = :ownerJid")
    suspend fun deleteAllMessages(ownerJid: String)

    /**
     * The call id is compared with the whole mediaUrlsSerialized value, so only VOICE_CALL rows
     * for that one call are removed.
     */
    @Query("DELETE FROM chat_messages WHERE type = 'VOICE_CALL' AND sourceAccountJid = :ownerJid AND contactJid = :contactJid AND mediaUrlsSerialized = :callId")
    suspend fun deleteVoiceCallEventsForCall(ownerJid: String, contactJid: String, callId: String)

    @Query("UPDATE chat_messages SET isStarred = :isStarred, starredAt = :starredAt WHERE id = :id AND sourceAccountJid = :ownerJid")
    suspend fun setMessageStarred(id: Long, ownerJid: String, isStarred: Boolean, starredAt: Long?)

    /**
     * Keeps the newest limit messages for the contact and deletes the rest, so 520 rows with limit
     * 500 lose the 20 oldest. A limit of 0 deletes every row for the contact, and a negative limit
     * keeps them all, since SQLite treats it as no limit.
     */
    @Query(
        """
        DELETE FROM chat_messages
        WHERE contactJid = :contactJid
          AND sourceAccountJid = :ownerJid
          AND id NOT IN (
              SELECT id FROM chat_messages
              WHERE contactJid = :contactJid
                AND sourceAccountJid = :ownerJid
              ORDER BY timestamp DESC
              LIMIT :limit
          )
        """
    )
    suspend fun trimHistory(contactJid: String, limit: Int, ownerJid: String)

    /**
     * Changes only received messages whose status differs from the target, so sent messages keep
     * their delivery state. The default target is RECEIVED.
     */
    @Query(
        """
        UPDATE chat_messages
        SET status = :status
        WHERE contactJid = :contactJid
            AND sourceAccountJid = :ownerJid
            AND isSentByMe = 0
            AND status != :status
        """
    )
    suspend fun markMessagesAsRead(contactJid: String, ownerJid: String, status: MessageStatus = MessageStatus.RECEIVED)
}
