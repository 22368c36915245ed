/*
 * Concrete database behind AppDatabase: it builds each DAO lazily, supplies the open delegate that
 * creates, drops and checks the chat_messages, joined_rooms and saved_rooms tables, and registers
 * those tables with the invalidation tracker. On a new file the delegate creates all tables and
 * stores an identity hash in room_master_table; on later opens onValidateSchema compares each
 * table on disk with the expected layout. No migrations are supplied, so together with the
 * destructive fallback set in AppDatabase a version change drops and recreates the tables. The
 * three table names must stay identical in createAllTables, dropAllTables, validation, the tracker
 * and clearAllTables.
 */
package org.zentadex.talk24.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built once, on first access, and reused; Kotlin's default lazy is synchronized, so
   * concurrent first calls get the same object.
   */
  private val _chatMessageDao: Lazy<ChatMessageDao> = lazy {
    ChatMessageDao_Impl(this)
  }

  private val _joinedRoomDao: Lazy<JoinedRoomDao> = lazy {
    JoinedRoomDao_Impl(this)
  }

  private val _savedRoomDao: Lazy<SavedRoomDao> = lazy {
    SavedRoomDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 10 here must equal the version in the @Database annotation on AppDatabase; the
    // first hash is the same one createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10,
        "bb968b123686d787bdfa03ff54eb8323", "726baf8065222a387ec4e32cd5486f6e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Booleans such as isSentByMe, isGroupChat and isStarred are stored as INTEGER; the
        // nullable columns here must match the notNull false entries in onValidateSchema or a
        // fresh file fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerJid` TEXT NOT NULL, `contactJid` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isSentByMe` INTEGER NOT NULL, `status` TEXT NOT NULL, `stanzaId` TEXT, `isGroupChat` INTEGER NOT NULL, `senderNickname` TEXT, `rawXml` TEXT, `mediaUrlsSerialized` TEXT NOT NULL, `type` TEXT NOT NULL, `participantJid` TEXT, `replyToId` INTEGER, `replyToNickname` TEXT, `replyToBody` TEXT, `senderHatsSerialized` TEXT NOT NULL, `isStarred` INTEGER NOT NULL, `starredAt` INTEGER)")
        // Composite primary key: one row per room per owner, so inserting the same roomJid and
        // ownerJid pair again conflicts with the existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `joined_rooms` (`roomJid` TEXT NOT NULL, `ownerJid` TEXT NOT NULL, `nickname` TEXT NOT NULL, PRIMARY KEY(`roomJid`, `ownerJid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_rooms` (`roomJid` TEXT NOT NULL, `ownerJid` TEXT NOT NULL, `roomName` TEXT, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`roomJid`, `ownerJid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id, so running creation again
        // overwrites the hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bb968b123686d787bdfa03ff54eb8323')")
      }

      // Leaves room_master_table in place; a destructive rebuild drops these three tables and then
      // runs createAllTables, which rewrites the hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `joined_rooms`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_rooms`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection so writes to the three tables can notify
        // observing queries.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes full-text-search sync triggers before any migration runs; no table declared here
        // uses full-text search.
        dropFtsSyncTriggers(connection)
      }

      // No extra work is needed on creation or after migration.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // For each table in turn, builds the expected TableInfo, reads the real one from the
      // connection, and compares them: names, columns with type, notNull and key position, foreign
      // keys and indices must all match. For example, if starredAt were NOT NULL on disk, the
      // notNull flags would differ and chat_messages would fail.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, primary key position (1 for the sole key column,
        // 0 when not part of the key), default value and origin.
        _columnsChatMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("ownerJid", TableInfo.Column("ownerJid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("contactJid", TableInfo.Column("contactJid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("isSentByMe", TableInfo.Column("isSentByMe", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("stanzaId", TableInfo.Column("stanzaId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("isGroupChat", TableInfo.Column("isGroupChat", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("senderNickname", TableInfo.Column("senderNickname", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("rawXml", TableInfo.Column("rawXml", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("mediaUrlsSerialized", TableInfo.Column("mediaUrlsSerialized",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("participantJid", TableInfo.Column("participantJid", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("replyToId", TableInfo.Column("replyToId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("replyToNickname", TableInfo.Column("replyToNickname", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("replyToBody", TableInfo.Column("replyToBody", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("senderHatsSerialized", TableInfo.Column("senderHatsSerialized",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("isStarred", TableInfo.Column("isStarred", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("starredAt", TableInfo.Column("starredAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are left empty, so the table on disk must have no foreign keys or indices
        // either, or the comparison fails.
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        // Returns on the first mismatch, so tables checked later are not examined in that call.
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          // The failure message names the table and entity class, then prints the expected layout
          // followed by the one found on disk.
          return ValidationResult(false, """
              |chat_messages(org.zentadex.talk24.model.ChatMessage).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        val _columnsJoinedRooms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 give the key order roomJid then ownerJid, the same order as
        // PRIMARY KEY in createAllTables.
        _columnsJoinedRooms.put("roomJid", TableInfo.Column("roomJid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJoinedRooms.put("ownerJid", TableInfo.Column("ownerJid", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJoinedRooms.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJoinedRooms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJoinedRooms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJoinedRooms: TableInfo = TableInfo("joined_rooms", _columnsJoinedRooms,
            _foreignKeysJoinedRooms, _indicesJoinedRooms)
        val _existingJoinedRooms: TableInfo = read(connection, "joined_rooms")
        if (!_infoJoinedRooms.equals(_existingJoinedRooms)) {
          return ValidationResult(false, """
              |joined_rooms(org.zentadex.talk24.model.JoinedRoom).
              | Expected:
              |""".trimMargin() + _infoJoinedRooms + """
              |
              | Found:
              |""".trimMargin() + _existingJoinedRooms)
        }
        val _columnsSavedRooms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedRooms.put("roomJid", TableInfo.Column("roomJid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRooms.put("ownerJid", TableInfo.Column("ownerJid", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        // roomName is the only nullable column in saved_rooms; savedAt is a required INTEGER.
        _columnsSavedRooms.put("roomName", TableInfo.Column("roomName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRooms.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedRooms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedRooms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedRooms: TableInfo = TableInfo("saved_rooms", _columnsSavedRooms,
            _foreignKeysSavedRooms, _indicesSavedRooms)
        val _existingSavedRooms: TableInfo = read(connection, "saved_rooms")
        if (!_infoSavedRooms.equals(_existingSavedRooms)) {
          return ValidationResult(false, """
              |saved_rooms(org.zentadex.talk24.model.SavedRoom).
              | Expected:
              |""".trimMargin() + _infoSavedRooms + """
              |
              | Found:
              |""".trimMargin() + _existingSavedRooms)
        }
        // Reached only when all three tables matched their expected layouts.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no table has a full-text-search shadow table and no views are
    // defined.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only these three tables are observed, so a query touching any other table would not be
    // refreshed by this tracker.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_messages", "joined_rooms",
        "saved_rooms")
  }

  public override fun clearAllTables() {
    // The false argument says no foreign keys are declared; the rows of the three tables are
    // deleted while the tables themselves remain.
    super.performClear(false, "chat_messages", "joined_rooms", "saved_rooms")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so the library
   * can check that the converters it needs are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatMessageDao::class, ChatMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JoinedRoomDao::class, JoinedRoomDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedRoomDao::class, SavedRoomDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty set: no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns no migrations, so any schema version change falls back to the destructive rebuild
       * configured in AppDatabase.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO, creating it on the first call only.
   */
  public override fun chatMessageDao(): ChatMessageDao = _chatMessageDao.value

  public override fun joinedRoomDao(): JoinedRoomDao = _joinedRoomDao.value

  public override fun savedRoomDao(): SavedRoomDao = _savedRoomDao.value
}
