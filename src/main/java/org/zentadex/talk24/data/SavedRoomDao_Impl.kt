/*
 * Implements SavedRoomDao against a RoomDatabase using explicit SQL statements. Inserts and
 * deletes run through performSuspending on a writable connection inside a transaction. Queries are
 * wrapped in createFlow, which watches the saved_rooms table, so each flow re-runs its query and
 * emits a fresh list after any write to that table. Both read paths map rows to SavedRoom in the
 * same way and close each prepared statement in finally.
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
import org.zentadex.talk24.model.SavedRoom
import kotlin.reflect.KClass

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST"])
public class SavedRoomDao_Impl(
  __db: RoomDatabase,
) : SavedRoomDao {
  /**
   * Database that every statement runs against; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Binds SavedRoom fields to the insert statement; it is built in init, before any insert can
   * run.
   */
  private val __insertAdapterOfSavedRoom: EntityInsertAdapter<SavedRoom>
  init {
    this.__db = __db
    this.__insertAdapterOfSavedRoom = object : EntityInsertAdapter<SavedRoom>() {
      // INSERT OR REPLACE carries out the DAO's REPLACE strategy: a row that clashes on a unique
      // key is removed, and the new row is written.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_rooms` (`roomJid`,`ownerJid`,`roomName`,`savedAt`) VALUES (?,?,?,?)"

      // Placeholders are 1-based and follow the column list order: roomJid, ownerJid, roomName,
      // savedAt.
      protected override fun bind(statement: SQLiteStatement, entity: SavedRoom) {
        statement.bindText(1, entity.roomJid)
        statement.bindText(2, entity.ownerJid)
        val _tmpRoomName: String? = entity.roomName
        // roomName is nullable, so a null value is bound explicitly as SQL NULL.
        if (_tmpRoomName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRoomName)
        }
        statement.bindLong(4, entity.savedAt)
      }
    }
  }

  /**
   * The arguments mean not read-only and in a transaction; the caller suspends until the insert
   * finishes.
   */
  public override suspend fun insertSavedRoom(room: SavedRoom): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSavedRoom.insert(_connection, room)
  }

  public override fun getSavedRoomsFlow(ownerJid: String): Flow<List<SavedRoom>> {
    val _sql: String = "SELECT * FROM saved_rooms WHERE ownerJid = ? ORDER BY savedAt DESC"
    // false means no transaction; the table array makes the flow re-query whenever saved_rooms is
    // invalidated.
    return createFlow(__db, false, arrayOf("saved_rooms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        // Indexes are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfRoomJid: Int = getColumnIndexOrThrow(_stmt, "roomJid")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfRoomName: Int = getColumnIndexOrThrow(_stmt, "roomName")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<SavedRoom> = mutableListOf()
        // step() advances one row per call and returns false after the last row, so an owner with
        // no saved rooms gets an empty list.
        while (_stmt.step()) {
          val _item: SavedRoom
          val _tmpRoomJid: String
          _tmpRoomJid = _stmt.getText(_columnIndexOfRoomJid)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpRoomName: String?
          if (_stmt.isNull(_columnIndexOfRoomName)) {
            _tmpRoomName = null
          } else {
            _tmpRoomName = _stmt.getText(_columnIndexOfRoomName)
          }
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item = SavedRoom(_tmpRoomJid,_tmpOwnerJid,_tmpRoomName,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getSavedRoomsForOwnersFlow(ownerJids: List<String>): Flow<List<SavedRoom>> {
    // SQL is built on each call with one placeholder per owner: two owners give "IN (?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM saved_rooms WHERE ownerJid IN (")
    val _inputSize: Int = ownerJids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY savedAt DESC")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("saved_rooms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in list order starting at index 1, matching the placeholders; a
        // duplicate owner simply repeats the same value.
        for (_item: String in ownerJids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfRoomJid: Int = getColumnIndexOrThrow(_stmt, "roomJid")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfRoomName: Int = getColumnIndexOrThrow(_stmt, "roomName")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<SavedRoom> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SavedRoom
          val _tmpRoomJid: String
          _tmpRoomJid = _stmt.getText(_columnIndexOfRoomJid)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpRoomName: String?
          if (_stmt.isNull(_columnIndexOfRoomName)) {
            _tmpRoomName = null
          } else {
            _tmpRoomName = _stmt.getText(_columnIndexOfRoomName)
          }
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item_1 = SavedRoom(_tmpRoomJid,_tmpOwnerJid,_tmpRoomName,_tmpSavedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same write mode as insert; deleting a pair that has no row changes nothing and raises
   * no error.
   */
  public override suspend fun deleteSavedRoom(roomJid: String, ownerJid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM saved_rooms WHERE roomJid = ? AND ownerJid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomJid)
      // The second placeholder takes ownerJid, matching the WHERE clause order.
      _argIndex = 2
      _stmt.bindText(_argIndex, ownerJid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to text or long without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
