/*
 * Implements ChatMessageDao on a Room database by running fixed SQL against the chat_messages
 * table and turning each result row into a ChatMessage or OpenChatThread. Writes run through
 * performSuspending on a writable connection inside a transaction. One-shot reads use a read-only
 * connection outside a transaction. Methods returning Flow are wrapped in createFlow, so Room
 * re-runs their query whenever chat_messages is invalidated, including by the writes here. Every
 * statement except the insert filters on ownerJid, so each owner's rows stay separate in lookups,
 * updates and deletes. Enums are stored as their constant names, and private helpers convert them
 * back, throwing on unknown text.
 */
package org.zentadex.talk24.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread

/**
 * Holds one RoomDatabase and one reusable insert adapter. Each method prepares its statement on a
 * connection handed out by Room, binds arguments by 1-based index, and closes the statement in a
 * finally block, so an exception while binding or stepping does not leave it open. The suppression
 * covers the casts and underscore-prefixed local names used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ChatMessageDao_Impl(
  __db: RoomDatabase,
) : ChatMessageDao {
  /**
   * Database passed to every performSuspending and createFlow call. Connections and transactions
   * are obtained from it per call, and no connection is kept in a field between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by every insertMessage call. It owns the INSERT text and the
   * mapping from ChatMessage properties to statement parameters.
   */
  private val __insertAdapterOfChatMessage: EntityInsertAdapter<ChatMessage>
  /**
   * Both fields are declared without initializers, so they are assigned here, before any DAO
   * method can run.
   */
  init {
    this.__db = __db
    // The anonymous adapter supplies only the SQL and the parameter binding. Preparing the
    // statement, stepping it and reading back the row id are left to EntityInsertAdapter.
    this.__insertAdapterOfChatMessage = object : EntityInsertAdapter<ChatMessage>() {
      // INSERT OR REPLACE deletes any existing row that conflicts on a key before inserting, so
      // writing a message with an id already present overwrites that row. nullif(?, 0) turns an id
      // of 0 into NULL. A new ChatMessage with id 0 is therefore inserted without an id and the
      // database assigns one, while one with id 42 replaces row 42. The column list fixes the
      // parameter numbers used in bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_messages` (`id`,`ownerJid`,`contactJid`,`body`,`timestamp`,`isSentByMe`,`status`,`stanzaId`,`isGroupChat`,`senderNickname`,`rawXml`,`mediaUrlsSerialized`,`type`,`participantJid`,`replyToId`,`replyToNickname`,`replyToBody`,`senderHatsSerialized`,`isStarred`,`starredAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers 1 to 20 follow the column list in createQuery one for one. Adding,
      // removing or reordering a column means changing both places together. Otherwise values are
      // written into the wrong columns, with an error only if a type or constraint happens to
      // reject them.
      protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
        // The id is bound unchanged. The SQL, not this code, maps 0 to NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.ownerJid)
        statement.bindText(3, entity.contactJid)
        statement.bindText(4, entity.body)
        statement.bindLong(5, entity.timestamp)
        // Booleans are stored as 1 or 0. Every reader in this class treats any nonzero value as
        // true, and the starred query matches exactly 1.
        val _tmp: Int = if (entity.isSentByMe) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The status is stored as its constant name through the private helper. This is the same
        // text the 'RECEIVED' literal in the open-chat queries and markMessagesAsRead compare
        // against.
        statement.bindText(7, __MessageStatus_enumToString(entity.status))
        // Each nullable property is checked once and bound either as SQL NULL or as its value. The
        // same pattern repeats for every nullable column that follows.
        val _tmpStanzaId: String? = entity.stanzaId
        if (_tmpStanzaId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStanzaId)
        }
        val _tmp_1: Int = if (entity.isGroupChat) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmpSenderNickname: String? = entity.senderNickname
        if (_tmpSenderNickname == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSenderNickname)
        }
        val _tmpRawXml: String? = entity.rawXml
        if (_tmpRawXml == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRawXml)
        }
        // mediaUrlsSerialized is a non-null property and is always bound as text, so rows written
        // through this adapter never hold NULL in that column. duplicateMessageExists still wraps
        // the column in IFNULL when comparing.
        statement.bindText(12, entity.mediaUrlsSerialized)
        // The type is stored by name as well. getCallLog, deleteCallLog and
        // deleteVoiceCallEventsForCall match the literal 'CALL_EVENT' produced here.
        statement.bindText(13, __MessageType_enumToString(entity.type))
        val _tmpParticipantJid: String? = entity.participantJid
        if (_tmpParticipantJid == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpParticipantJid)
        }
        // The three reply fields are independent nullable columns. Nothing in this binding
        // requires them to be set together or all left null.
        val _tmpReplyToId: Long? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpReplyToId)
        }
        val _tmpReplyToNickname: String? = entity.replyToNickname
        if (_tmpReplyToNickname == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpReplyToNickname)
        }
        val _tmpReplyToBody: String? = entity.replyToBody
        if (_tmpReplyToBody == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpReplyToBody)
        }
        // senderHatsSerialized is non-null text and is bound directly, without a null branch.
        statement.bindText(18, entity.senderHatsSerialized)
        val _tmp_2: Int = if (entity.isStarred) 1 else 0
        statement.bindLong(19, _tmp_2.toLong())
        // starredAt may be NULL even when isStarred is 1. getStarredMessagesForContact then falls
        // back to the message timestamp when ordering.
        val _tmpStarredAt: Long? = entity.starredAt
        if (_tmpStarredAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpStarredAt)
        }
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction (the false, true arguments) and
   * returns the row id of the inserted row. Because of OR REPLACE, inserting an entity whose
   * nonzero id already exists returns that same id after the old row is replaced. Flows built with
   * createFlow on chat_messages re-query after the write.
   */
  public override suspend fun insertMessage(message: ChatMessage): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessage.insertAndReturnId(_connection, message)
  }

  /**
   * Emits one owner's full conversation with one contact, oldest first. It emits again each time
   * Room marks chat_messages as changed, including changes to other contacts, because invalidation
   * is tracked per table, not per row.
   */
  public override fun getMessagesForContact(contactJid: String, ownerJid: String): Flow<List<ChatMessage>> {
    // id ASC breaks ties between messages that share a timestamp, so their relative order is the
    // same on every emission.
    val _sql: String = "SELECT * FROM chat_messages WHERE contactJid = ? AND ownerJid = ? ORDER BY timestamp ASC, id ASC"
    // createFlow runs the block for each emission. The false argument means no transaction is
    // opened, and the table array names the table whose invalidation triggers a re-run.
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether mapping completes or throws, for example on
      // a status string that no MessageStatus matches.
      try {
        // Parameters are numbered from 1 in the order their placeholders appear in _sql:
        // contactJid is 1, ownerJid is 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        // SELECT * leaves column order to the table definition, so each index is looked up by name
        // once per run, before stepping. A missing column throws here instead of letting another
        // column's data be read in its place.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        // Stays empty when the owner has no messages with this contact, so the Flow emits an empty
        // list rather than skipping the emission.
        val _result: MutableList<ChatMessage> = mutableListOf()
        // Each step() moves to the next row and returns false once the rows are exhausted, which
        // ends the loop.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          // The 0/1 column is read as Long and narrowed to Int; any nonzero value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          // Throws IllegalArgumentException for text that matches no MessageStatus name, which
          // aborts this whole emission rather than skipping the row.
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          // Nullable columns are tested with isNull before reading, because the property type
          // distinguishes null from a value. Non-null properties above are read without a check.
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          // Arguments are positional and must follow ChatMessage's constructor order. Here that
          // order matches the column order the insert adapter writes.
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getMessagesForContact, but matches a conversation stored under up to three
   * spellings of the contact address. Messages from all matching spellings are merged into one
   * list, ordered by time.
   */
  public override fun getMessagesForContactVariants(
    exactJid: String,
    normalizedJid: String,
    legacyLocalPart: String,
    ownerJid: String,
  ): Flow<List<ChatMessage>> {
    // Each optional branch is guarded by ? != ''. Passing an empty string for normalizedJid or
    // legacyLocalPart switches that branch off instead of matching rows whose contactJid is empty.
    // exactJid has no guard and always takes part. Example: exactJid "a", normalizedJid "b" and
    // legacyLocalPart "" match contactJid a or b only.
    val _sql: String =
        """
        |
        |        SELECT * FROM chat_messages
        |        WHERE ownerJid = ? AND (
        |           contactJid = ?
        |           OR (? != '' AND contactJid = ?)
        |           OR (? != '' AND contactJid = ?)
        |        )
        |        ORDER BY timestamp ASC, id ASC
        |        
        """.trimMargin()
    // This Flow re-runs on any chat_messages change, just like the single-spelling query.
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows placeholder order: ownerJid first, then exactJid, then each optional
        // variant twice, once for its emptiness guard and once for the comparison.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, exactJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, normalizedJid)
        _argIndex = 4
        _stmt.bindText(_argIndex, normalizedJid)
        _argIndex = 5
        _stmt.bindText(_argIndex, legacyLocalPart)
        _argIndex = 6
        _stmt.bindText(_argIndex, legacyLocalPart)
        // Column lookup and row mapping from here to the end of the loop match
        // getMessagesForContact. A schema change has to be applied to every such copy in this
        // class.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: MutableList<ChatMessage> = mutableListOf()
        // One ChatMessage is built per matching row. Rows found through different spellings are
        // not deduplicated, because each row appears only once in the table anyway.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          // Uses the same positional constructor order as the other ChatMessage mappings.
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one OpenChatThread per contact of the owner. Each thread is built from that contact's
   * newest message plus a count of incoming messages whose status is not RECEIVED. Conversations
   * are ordered newest first, and the Flow re-runs on any change to chat_messages.
   */
  public override fun getOpenChats(ownerJid: String): Flow<List<OpenChatThread>> {
    // The outer row m survives only if its id equals the id the correlated subquery picks as
    // newest for the same contact, so each contact yields exactly one row. Ordering that subquery
    // by timestamp DESC, id DESC breaks ties: two messages at timestamp 500 with ids 7 and 9 give
    // id 9. unreadCount counts rows with isSentByMe = 0 and status other than 'RECEIVED'.
    val _sql: String =
        """
        |
        |        SELECT
        |            m.id AS lastMessageId,
        |            m.contactJid AS contactJid,
        |            m.body AS lastMessage,
        |            m.timestamp AS lastTimestamp,
        |            m.isGroupChat AS isGroupChat,
        |            m.senderNickname AS lastSenderNickname,
        |            m.type AS lastMessageType,
        |            m.participantJid AS participantJid,
        |            (SELECT COUNT(*) FROM chat_messages WHERE contactJid = m.contactJid AND ownerJid = ? AND isSentByMe = 0 AND status != 'RECEIVED') AS unreadCount
        |        FROM chat_messages m
        |        WHERE ownerJid = ? AND m.id = (
        |            SELECT id
        |            FROM chat_messages
        |            WHERE contactJid = m.contactJid AND ownerJid = ?
        |            ORDER BY timestamp DESC, id DESC
        |            LIMIT 1
        |        )
        |        ORDER BY m.timestamp DESC, m.id DESC
        |        
        """.trimMargin()
    // A new message, a status change or a deletion all trigger a re-run, so unread counts and
    // last-message previews refresh together.
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same ownerJid fills all three placeholders, in SQL order: the unread-count subquery,
        // then the outer WHERE, then the newest-message subquery.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, ownerJid)
        // One element per distinct contactJid that has at least one message for this owner.
        val _result: MutableList<OpenChatThread> = mutableListOf()
        while (_stmt.step()) {
          val _item: OpenChatThread
          val _tmpLastMessageId: Long
          // Columns are read by position because the SELECT list fixes their aliases: 0 is
          // lastMessageId and 8 is unreadCount. Reordering the SELECT means renumbering every read
          // below.
          _tmpLastMessageId = _stmt.getLong(0)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(1)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(2)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(3)
          val _tmpIsGroupChat: Boolean
          val _tmp: Int
          // isGroupChat comes from the newest message only, not from any other row of the
          // conversation.
          _tmp = _stmt.getLong(4).toInt()
          _tmpIsGroupChat = _tmp != 0
          val _tmpLastSenderNickname: String?
          if (_stmt.isNull(5)) {
            _tmpLastSenderNickname = null
          } else {
            _tmpLastSenderNickname = _stmt.getText(5)
          }
          val _tmpLastMessageType: MessageType
          // An unknown type string throws and fails the whole emission.
          _tmpLastMessageType = __MessageType_stringToEnum(_stmt.getText(6))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(7)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(7)
          }
          val _tmpUnreadCount: Int
          // COUNT(*) is never NULL; it is 0 when nothing is unread and is narrowed to Int here.
          _tmpUnreadCount = _stmt.getLong(8).toInt()
          // OpenChatThread takes unreadCount as its sixth argument, ahead of lastSenderNickname,
          // so the constructor order differs from the column order read above.
          _item = OpenChatThread(_tmpLastMessageId,_tmpContactJid,_tmpLastMessage,_tmpLastTimestamp,_tmpIsGroupChat,_tmpUnreadCount,_tmpLastSenderNickname,_tmpLastMessageType,_tmpParticipantJid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getOpenChats, but across several owners at once. Threads with the same contactJid
   * under different owners collapse into one row carrying the newest message among them. Its
   * unreadCount sums the unread messages of all listed owners.
   */
  public override fun getOpenChatsForOwners(ownerJids: List<String>): Flow<List<OpenChatThread>> {
    // The SQL is assembled on each call because the number of ? placeholders depends on
    // ownerJids.size. An empty list leaves every IN list empty, so SQLite matches no row and the
    // Flow emits an empty list.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        SELECT
        |            m.id AS lastMessageId,
        |            m.contactJid AS contactJid,
        |            m.body AS lastMessage,
        |            m.timestamp AS lastTimestamp,
        |            m.isGroupChat AS isGroupChat,
        |            m.senderNickname AS lastSenderNickname,
        |            m.type AS lastMessageType,
        |            m.participantJid AS participantJid,
        |            (SELECT COUNT(*) FROM chat_messages WHERE contactJid = m.contactJid AND ownerJid IN (
        """.trimMargin())
    // Captured once and used below to compute where each placeholder group starts.
    val _inputSize: Int = ownerJids.size
    // appendPlaceholders writes a comma-separated run of ? of the given length, here for the
    // unread-count subquery.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Closes the count subquery with the same incoming and not-RECEIVED conditions as
    // getOpenChats.
    _stringBuilder.append(") AND isSentByMe = 0 AND status != 'RECEIVED') AS unreadCount")
    _stringBuilder.append("\n")
    _stringBuilder.append("        FROM chat_messages m")
    _stringBuilder.append("\n")
    // Second placeholder group: limits the outer rows to the listed owners.
    _stringBuilder.append("        WHERE ownerJid IN (")
    appendPlaceholders(_stringBuilder, ownerJids.size)
    _stringBuilder.append(") AND m.id = (")
    _stringBuilder.append("\n")
    _stringBuilder.append("            SELECT id")
    _stringBuilder.append("\n")
    _stringBuilder.append("            FROM chat_messages")
    _stringBuilder.append("\n")
    // Third group: the newest-message subquery also spans all listed owners. This is what merges
    // one contact's threads across owners into a single row.
    _stringBuilder.append("            WHERE contactJid = m.contactJid AND ownerJid IN (")
    appendPlaceholders(_stringBuilder, ownerJids.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ORDER BY timestamp DESC, id DESC")
    _stringBuilder.append("\n")
    _stringBuilder.append("            LIMIT 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("        )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY m.timestamp DESC, m.id DESC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    // The finished text has 3n placeholders for n owners; it is prepared freshly on each emission.
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // First group fills parameters 1 to n with ownerJids in list order.
        var _argIndex: Int = 1
        for (_item: String in ownerJids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Second group starts at n + 1. For owners A and B the parameters become 1=A, 2=B, 3=A,
        // 4=B, 5=A, 6=B.
        _argIndex = 1 + _inputSize
        for (_item_1: String in ownerJids) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        // Third group starts at 2n + 1, matching the order in which the three IN lists appear in
        // the SQL.
        _argIndex = 1 + _inputSize + _inputSize
        for (_item_2: String in ownerJids) {
          _stmt.bindText(_argIndex, _item_2)
          _argIndex++
        }
        val _result: MutableList<OpenChatThread> = mutableListOf()
        // Row mapping matches getOpenChats column for column, at positions 0 to 8.
        while (_stmt.step()) {
          val _item_3: OpenChatThread
          val _tmpLastMessageId: Long
          _tmpLastMessageId = _stmt.getLong(0)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(1)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(2)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(3)
          val _tmpIsGroupChat: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(4).toInt()
          _tmpIsGroupChat = _tmp != 0
          val _tmpLastSenderNickname: String?
          if (_stmt.isNull(5)) {
            _tmpLastSenderNickname = null
          } else {
            _tmpLastSenderNickname = _stmt.getText(5)
          }
          val _tmpLastMessageType: MessageType
          _tmpLastMessageType = __MessageType_stringToEnum(_stmt.getText(6))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(7)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(7)
          }
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(8).toInt()
          // Same argument order as getOpenChats, with the unread count placed before the nickname.
          _item_3 = OpenChatThread(_tmpLastMessageId,_tmpContactJid,_tmpLastMessage,_tmpLastTimestamp,_tmpIsGroupChat,_tmpUnreadCount,_tmpLastSenderNickname,_tmpLastMessageType,_tmpParticipantJid)
          _result.add(_item_3)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether any message of this owner carries the given stanzaId, without loading the row.
   */
  public override suspend fun messageExistsByStanzaId(stanzaId: String, ownerJid: String): Boolean {
    // EXISTS returns one row holding 0 or 1, however many messages match.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM chat_messages WHERE stanzaId = ? AND ownerJid = ?)"
    // Read-only connection outside a transaction (true, false), the mode used by every one-shot
    // read in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stanzaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        val _result: Boolean
        // If the statement produced no row, the answer defaults to false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a message of this owner with the given stanzaId, or null when none matches.
   */
  public override suspend fun getMessageByStanzaId(stanzaId: String, ownerJid: String): ChatMessage? {
    // LIMIT 1 has no ORDER BY, so when several rows share the stanzaId, SQLite decides which one
    // comes back.
    val _sql: String = "SELECT * FROM chat_messages WHERE stanzaId = ? AND ownerJid = ? LIMIT 1"
    // Runs once on a read-only connection; no Flow observes later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stanzaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        // Column positions are resolved before stepping, even when the query then returns no row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: ChatMessage?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          _result = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
        } else {
          // No matching row: the method returns null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a message by id, but only within this owner. An id stored under another owner returns
   * null.
   */
  public override suspend fun getMessageById(id: Long, ownerJid: String): ChatMessage? {
    val _sql: String = "SELECT * FROM chat_messages WHERE id = ? AND ownerJid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as an integer. Because the owner is also checked, the id alone is not
        // enough to read a row.
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        // Same name-based column lookup as the other full-row queries, done once before the single
        // step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: ChatMessage?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          _result = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit messages of one conversation, newest first. Unlike getMessagesForContact
   * there is no id tie-break, so rows with equal timestamps come back in an order SQLite chooses.
   */
  public override suspend fun getRecentMessages(
    contactJid: String,
    limit: Int,
    ownerJid: String,
  ): List<ChatMessage> {
    val _sql: String = "SELECT * FROM chat_messages WHERE contactJid = ? AND ownerJid = ? ORDER BY timestamp DESC LIMIT ?"
    // One-shot read; the returned list is not updated later.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 3
        // limit is bound as the LIMIT value. A limit of 20 returns the 20 newest rows, 0 returns
        // none, and in SQLite a negative value removes the bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        // Rows arrive newest first, so element 0 is the latest message.
        val _result: MutableList<ChatMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          // Constructor order is the same as in every other ChatMessage mapping here.
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether the owner already has a message matching the candidate in contact, chat kind,
   * direction, type, body, media list and sender nickname, and lying within windowMs of timestamp.
   * Only matching rows count; rows of other owners are never considered.
   */
  public override suspend fun duplicateMessageExists(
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
  ): Boolean {
    // IFNULL makes a stored NULL compare equal to an empty argument. ABS(timestamp - ?) <= ? gives
    // a symmetric, inclusive window: with timestamp 10000 and windowMs 2000, stored timestamps
    // 8000 through 12000 match, while 12001 does not. A windowMs of 0 requires the exact
    // timestamp.
    val _sql: String =
        """
        |
        |        SELECT EXISTS(
        |            SELECT 1 FROM chat_messages
        |            WHERE ownerJid = ?
        |              AND contactJid = ?
        |              AND isGroupChat = ?
        |              AND isSentByMe = ?
        |              AND type = ?
        |              AND body = ?
        |              AND IFNULL(mediaUrlsSerialized, '') = ?
        |              AND IFNULL(senderNickname, '') = ?
        |              AND ABS(timestamp - ?) <= ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 3
        // Booleans are bound as 1 or 0 to match the values the insert adapter stores.
        val _tmp: Int = if (isGroupChat) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        val _tmp_1: Int = if (isSentByMe) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 5
        // The type is compared as its stored constant name.
        _stmt.bindText(_argIndex, __MessageType_enumToString(type))
        _argIndex = 6
        _stmt.bindText(_argIndex, body)
        _argIndex = 7
        // Parameters 7 and 8 feed the IFNULL comparisons. An empty argument matches both stored
        // NULLs and stored empty strings.
        _stmt.bindText(_argIndex, mediaUrlsSerialized)
        _argIndex = 8
        _stmt.bindText(_argIndex, senderNickname)
        _argIndex = 9
        // Parameter 9 is the candidate timestamp and parameter 10 the allowed distance. Both must
        // use the same unit as the timestamp column.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 10
        _stmt.bindLong(_argIndex, windowMs)
        val _result: Boolean
        // EXISTS yields one row; its 0 or 1 becomes the Boolean result.
        if (_stmt.step()) {
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(0).toInt()
          _result = _tmp_2 != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getMessagesForContact. It uses the same SQL and ordering, reads once
   * on a read-only connection, and returns a list that does not follow later changes.
   */
  public override suspend fun getMessagesForContactSnapshot(contactJid: String, ownerJid: String): List<ChatMessage> {
    val _sql: String = "SELECT * FROM chat_messages WHERE contactJid = ? AND ownerJid = ? ORDER BY timestamp ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        // Column lookup by name, as in the Flow query with the same SQL.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: MutableList<ChatMessage> = mutableListOf()
        // Oldest first, with id breaking ties, exactly as the Flow-based query orders them.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          // Builds the entity positionally in constructor order.
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the owner's starred messages with one contact, most recently starred first, and re-runs
   * on every chat_messages change.
   */
  public override fun getStarredMessagesForContact(contactJid: String, ownerJid: String): Flow<List<ChatMessage>> {
    // COALESCE uses starredAt when it is set and the message timestamp otherwise. Example: B
    // (starredAt NULL, timestamp 950), C (starredAt 900, id 3) and A (starredAt 900, id 2) come
    // out as B, C, A. isStarred = 1 matches only rows stored as exactly 1.
    val _sql: String = "SELECT * FROM chat_messages WHERE contactJid = ? AND ownerJid = ? AND isStarred = 1 ORDER BY COALESCE(starredAt, timestamp) DESC, id DESC"
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        // Full-row lookup by name, the same as in the conversation queries.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: MutableList<ChatMessage> = mutableListOf()
        // Every emitted row has isStarred true, since the WHERE clause requires it.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most 50 of the owner's messages, across all contacts, whose body contains query,
   * newest first.
   */
  public override suspend fun searchAllMessages(query: String, ownerJid: String): List<ChatMessage> {
    // The pattern is built in SQL as '%' || ? || '%', so query is bound as a parameter rather than
    // placed in the statement text. Any % or _ inside query still acts as a LIKE wildcard. By
    // default SQLite's LIKE ignores case only for ASCII letters. An empty query matches every
    // body.
    val _sql: String = "SELECT * FROM chat_messages WHERE ownerJid = ? AND body LIKE '%' || ? || '%' ORDER BY timestamp DESC LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        // Column indexes are looked up by name for the SELECT * result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: MutableList<ChatMessage> = mutableListOf()
        // At most 50 rows are mapped because of the LIMIT.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every CALL_EVENT message of the owner across all contacts, newest first with id breaking
   * timestamp ties. It refreshes on any chat_messages change.
   */
  public override fun getCallLog(ownerJid: String): Flow<List<ChatMessage>> {
    // 'CALL_EVENT' must stay equal to the string __MessageType_enumToString writes for
    // MessageType.CALL_EVENT, or this query matches nothing.
    val _sql: String = "SELECT * FROM chat_messages WHERE ownerJid = ? AND type = 'CALL_EVENT' ORDER BY timestamp DESC, id DESC"
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        // Column lookup works as in the other full-row queries.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfContactJid: Int = getColumnIndexOrThrow(_stmt, "contactJid")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStanzaId: Int = getColumnIndexOrThrow(_stmt, "stanzaId")
        val _columnIndexOfIsGroupChat: Int = getColumnIndexOrThrow(_stmt, "isGroupChat")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfRawXml: Int = getColumnIndexOrThrow(_stmt, "rawXml")
        val _columnIndexOfMediaUrlsSerialized: Int = getColumnIndexOrThrow(_stmt, "mediaUrlsSerialized")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParticipantJid: Int = getColumnIndexOrThrow(_stmt, "participantJid")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToNickname: Int = getColumnIndexOrThrow(_stmt, "replyToNickname")
        val _columnIndexOfReplyToBody: Int = getColumnIndexOrThrow(_stmt, "replyToBody")
        val _columnIndexOfSenderHatsSerialized: Int = getColumnIndexOrThrow(_stmt, "senderHatsSerialized")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _result: MutableList<ChatMessage> = mutableListOf()
        // Each row is mapped into a full ChatMessage, so call events carry the same fields as chat
        // messages.
        while (_stmt.step()) {
          val _item: ChatMessage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpContactJid: String
          _tmpContactJid = _stmt.getText(_columnIndexOfContactJid)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: MessageStatus
          _tmpStatus = __MessageStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpStanzaId: String?
          if (_stmt.isNull(_columnIndexOfStanzaId)) {
            _tmpStanzaId = null
          } else {
            _tmpStanzaId = _stmt.getText(_columnIndexOfStanzaId)
          }
          val _tmpIsGroupChat: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGroupChat).toInt()
          _tmpIsGroupChat = _tmp_1 != 0
          val _tmpSenderNickname: String?
          if (_stmt.isNull(_columnIndexOfSenderNickname)) {
            _tmpSenderNickname = null
          } else {
            _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          }
          val _tmpRawXml: String?
          if (_stmt.isNull(_columnIndexOfRawXml)) {
            _tmpRawXml = null
          } else {
            _tmpRawXml = _stmt.getText(_columnIndexOfRawXml)
          }
          val _tmpMediaUrlsSerialized: String
          _tmpMediaUrlsSerialized = _stmt.getText(_columnIndexOfMediaUrlsSerialized)
          val _tmpType: MessageType
          _tmpType = __MessageType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpParticipantJid: String?
          if (_stmt.isNull(_columnIndexOfParticipantJid)) {
            _tmpParticipantJid = null
          } else {
            _tmpParticipantJid = _stmt.getText(_columnIndexOfParticipantJid)
          }
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToNickname: String?
          if (_stmt.isNull(_columnIndexOfReplyToNickname)) {
            _tmpReplyToNickname = null
          } else {
            _tmpReplyToNickname = _stmt.getText(_columnIndexOfReplyToNickname)
          }
          val _tmpReplyToBody: String?
          if (_stmt.isNull(_columnIndexOfReplyToBody)) {
            _tmpReplyToBody = null
          } else {
            _tmpReplyToBody = _stmt.getText(_columnIndexOfReplyToBody)
          }
          val _tmpSenderHatsSerialized: String
          _tmpSenderHatsSerialized = _stmt.getText(_columnIndexOfSenderHatsSerialized)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          _item = ChatMessage(_tmpId,_tmpOwnerJid,_tmpContactJid,_tmpBody,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpStanzaId,_tmpIsGroupChat,_tmpSenderNickname,_tmpRawXml,_tmpMediaUrlsSerialized,_tmpType,_tmpParticipantJid,_tmpReplyToId,_tmpReplyToNickname,_tmpReplyToBody,_tmpSenderHatsSerialized,_tmpIsStarred,_tmpStarredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of every message of this owner that carries stanzaId. Zero matching rows is
   * not an error and changes nothing.
   */
  public override suspend fun updateMessageStatus(
    stanzaId: String,
    status: MessageStatus,
    ownerJid: String,
  ) {
    val _sql: String = "UPDATE chat_messages SET status = ? WHERE stanzaId = ? AND ownerJid = ?"
    // Writable connection inside a transaction, so the update commits as one unit and then causes
    // Flows watching chat_messages to re-query.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __MessageStatus_enumToString(status))
        _argIndex = 2
        _stmt.bindText(_argIndex, stanzaId)
        _argIndex = 3
        _stmt.bindText(_argIndex, ownerJid)
        // A single step executes the UPDATE; the number of changed rows is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the star on one message, identified by id within this owner. isStarred and
   * starredAt are written together in a single statement.
   */
  public override suspend fun setMessageStarred(
    id: Long,
    ownerJid: String,
    isStarred: Boolean,
    starredAt: Long?,
  ) {
    val _sql: String = "UPDATE chat_messages SET isStarred = ?, starredAt = ? WHERE id = ? AND ownerJid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isStarred) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // A null starredAt is stored as NULL; the starred list then orders that message by its
        // timestamp.
        if (starredAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, starredAt)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _argIndex = 4
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the whole conversation for one exact contactJid under this owner. Other spellings of
   * the same contact are left alone.
   */
  public override suspend fun deleteMessagesForContact(contactJid: String, ownerJid: String) {
    val _sql: String = "DELETE FROM chat_messages WHERE contactJid = ? AND ownerJid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletion counterpart of getMessagesForContactVariants, with a fourth spelling, mucPrefixedJid.
   * Rows under this owner that match exactJid or any non-empty variant are removed in one
   * statement.
   */
  public override suspend fun deleteMessagesForContactVariants(
    exactJid: String,
    normalizedJid: String,
    legacyLocalPart: String,
    mucPrefixedJid: String,
    ownerJid: String,
  ) {
    // Uses the same empty-string guard as the reading query. An empty normalizedJid,
    // legacyLocalPart or mucPrefixedJid disables its branch, so passing only exactJid deletes just
    // that contactJid.
    val _sql: String =
        """
        |
        |        DELETE FROM chat_messages
        |        WHERE ownerJid = ? AND (
        |           contactJid = ?
        |           OR (? != '' AND contactJid = ?)
        |           OR (? != '' AND contactJid = ?)
        |           OR (? != '' AND contactJid = ?)
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Eight parameters: ownerJid, then exactJid, then each optional variant twice in the order
        // its branch appears.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, exactJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, normalizedJid)
        _argIndex = 4
        _stmt.bindText(_argIndex, normalizedJid)
        _argIndex = 5
        _stmt.bindText(_argIndex, legacyLocalPart)
        _argIndex = 6
        _stmt.bindText(_argIndex, legacyLocalPart)
        _argIndex = 7
        _stmt.bindText(_argIndex, mucPrefixedJid)
        _argIndex = 8
        _stmt.bindText(_argIndex, mucPrefixedJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes this owner's messages with any contact in contactJids, in one statement and one
   * transaction.
   */
  public override suspend fun deleteMessagesForContacts(contactJids: List<String>, ownerJid: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The placeholder count follows the list size. For [a, b] the SQL reads contactJid IN (?,?)
    // AND ownerJid = ?, with ownerJid bound third. An empty list gives an empty IN list, which
    // matches nothing.
    _stringBuilder.append("DELETE FROM chat_messages WHERE contactJid IN (")
    val _inputSize: Int = contactJids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND ownerJid = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in contactJids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // ownerJid goes directly after the list, at index n + 1.
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the message with this id only if it belongs to this owner. With a different owner the
   * row stays in place.
   */
  public override suspend fun deleteMessageById(id: Long, ownerJid: String) {
    val _sql: String = "DELETE FROM chat_messages WHERE id = ? AND ownerJid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the newest limit messages of one conversation under this owner and deletes the
   * rest.
   */
  public override suspend fun trimHistory(
    contactJid: String,
    limit: Int,
    ownerJid: String,
  ) {
    // The subquery selects the ids to keep, ordered by timestamp alone, and the outer DELETE
    // removes every other row of the conversation. Example: with 120 messages and limit 100, the
    // 20 oldest are deleted. A limit of 0 keeps none and clears the conversation; a negative limit
    // keeps all.
    val _sql: String =
        """
        |
        |        DELETE FROM chat_messages 
        |        WHERE contactJid = ? AND ownerJid = ?
        |        AND id NOT IN (
        |            SELECT id FROM chat_messages 
        |            WHERE contactJid = ? AND ownerJid = ?
        |            ORDER BY timestamp DESC 
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // contactJid and ownerJid are bound twice, once for the DELETE filter and once for the
        // keep-list subquery, followed by limit as parameter 5.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 4
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every message of this owner across all contacts, call events included.
   */
  public override suspend fun deleteAllMessages(ownerJid: String) {
    val _sql: String = "DELETE FROM chat_messages WHERE ownerJid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves this owner's incoming messages from one contact to the given status, skipping rows
   * already in that status.
   */
  public override suspend fun markMessagesAsRead(
    contactJid: String,
    ownerJid: String,
    status: MessageStatus,
  ) {
    // Called with RECEIVED, this clears what the open-chat queries count as unread, because they
    // count incoming rows whose status is not 'RECEIVED'. Outgoing messages (isSentByMe = 1) are
    // never changed.
    val _sql: String = "UPDATE chat_messages SET status = ? WHERE contactJid = ? AND ownerJid = ? AND isSentByMe = 0 AND status != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __MessageStatus_enumToString(status))
        _argIndex = 2
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 4
        // The same status fills parameters 1 and 4, so the value set and the skip condition always
        // agree.
        _stmt.bindText(_argIndex, __MessageStatus_enumToString(status))
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all CALL_EVENT rows of the owner and leaves chat messages in place; getCallLog then
   * emits an empty list.
   */
  public override suspend fun deleteCallLog(ownerJid: String) {
    val _sql: String = "DELETE FROM chat_messages WHERE ownerJid = ? AND type = 'CALL_EVENT'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the call-event messages of one call between this owner and contact. The call is
   * identified by the call id at the start of the message body.
   */
  public override suspend fun deleteVoiceCallEventsForCall(
    ownerJid: String,
    contactJid: String,
    callId: String,
  ) {
    // The body must begin with call_id=, then callId, then a semicolon. For callId 42 the pattern
    // is 'call_id=42;%', which matches 'call_id=42;...' but not 'call_id=420;...'. Other rows of
    // the same contact are untouched.
    val _sql: String =
        """
        |
        |        DELETE FROM chat_messages
        |        WHERE ownerJid = ?
        |          AND contactJid = ?
        |          AND type = 'CALL_EVENT'
        |          AND body LIKE 'call_id=' || ? || ';%'
        |        
        """.trimMargin()
    // Writable transaction, like every other delete here; watching Flows re-query afterwards.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        _argIndex = 2
        _stmt.bindText(_argIndex, contactJid)
        _argIndex = 3
        _stmt.bindText(_argIndex, callId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each MessageStatus to the text stored in the status column. The when has no else branch,
   * so adding a constant to MessageStatus stops compilation here until a mapping is added.
   */
  private fun __MessageStatus_enumToString(_value: MessageStatus): String = when (_value) {
    MessageStatus.SENT -> "SENT"
    MessageStatus.DELIVERED -> "DELIVERED"
    MessageStatus.RECEIVED -> "RECEIVED"
  }

  /**
   * Does the same for MessageType. The 'CALL_EVENT' literals in the call-log queries depend on the
   * string produced for CALL_EVENT.
   */
  private fun __MessageType_enumToString(_value: MessageType): String = when (_value) {
    MessageType.CHAT -> "CHAT"
    MessageType.NOTIFICATION -> "NOTIFICATION"
    MessageType.ENTRY_MESSAGE -> "ENTRY_MESSAGE"
    MessageType.JOIN -> "JOIN"
    MessageType.LEAVE -> "LEAVE"
    MessageType.SUBJECT_CHANGE -> "SUBJECT_CHANGE"
    MessageType.ROOM_INVITATION -> "ROOM_INVITATION"
    MessageType.CALL_EVENT -> "CALL_EVENT"
  }

  /**
   * Inverse of __MessageStatus_enumToString. Any stored text other than the three names throws
   * IllegalArgumentException at read time, failing the whole query that read the row.
   */
  private fun __MessageStatus_stringToEnum(_value: String): MessageStatus = when (_value) {
    "SENT" -> MessageStatus.SENT
    "DELIVERED" -> MessageStatus.DELIVERED
    "RECEIVED" -> MessageStatus.RECEIVED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Inverse of __MessageType_enumToString. Because of its else branch, a constant added to
   * MessageType still compiles here but throws when such a row is read, unless a mapping is added.
   */
  private fun __MessageType_stringToEnum(_value: String): MessageType = when (_value) {
    "CHAT" -> MessageType.CHAT
    "NOTIFICATION" -> MessageType.NOTIFICATION
    "ENTRY_MESSAGE" -> MessageType.ENTRY_MESSAGE
    "JOIN" -> MessageType.JOIN
    "LEAVE" -> MessageType.LEAVE
    "SUBJECT_CHANGE" -> MessageType.SUBJECT_CHANGE
    "ROOM_INVITATION" -> MessageType.ROOM_INVITATION
    "CALL_EVENT" -> MessageType.CALL_EVENT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Tells Room which type converters this DAO relies on. The list is empty because enums are
   * converted by the private helpers above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
