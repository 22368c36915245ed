/*
 * Room-generated implementation of JoinedRoomDao. Each method passes a block to performSuspending,
 * which supplies a connection. The insert goes through a prepared INSERT OR REPLACE adapter. The
 * query and the delete prepare their SQL directly, bind values by position, step the statement and
 * then close it.
 */
package org.zentadex.talk24.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import org.zentadex.talk24.model.JoinedRoom

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint")
public class JoinedRoomDao_Impl(
  __db: RoomDatabase,
) : JoinedRoomDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfJoinedRoom: EntityInsertAdapter<JoinedRoom>
  init {
    this.__db = __db
    this.__insertAdapterOfJoinedRoom = object : EntityInsertAdapter<JoinedRoom>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `joined_rooms` (`roomJid`,`ownerJid`,`nickname`) VALUES (?,?,?)"

      // Positions 1 to 3 must match the column order in the INSERT text above.
      protected override fun bind(statement: SQLiteStatement, entity: JoinedRoom) {
        statement.bindText(1, entity.roomJid)
        statement.bindText(2, entity.ownerJid)
        statement.bindText(3, entity.nickname)
      }
    }
  }

  /**
   * The flags false, true mark a writable call run inside a transaction. The read query below uses
   * true, false instead.
   */
  public override suspend fun insertRoom(room: JoinedRoom): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJoinedRoom.insert(_connection, room)
  }

  public override suspend fun getAllJoinedRooms(ownerJid: String): List<JoinedRoom> {
    val _sql: String = "SELECT * FROM joined_rooms WHERE ownerJid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerJid)
        // Columns are looked up by name, so SELECT * works whatever their order; a missing column
        // throws.
        val _columnIndexOfRoomJid: Int = getColumnIndexOrThrow(_stmt, "roomJid")
        val _columnIndexOfOwnerJid: Int = getColumnIndexOrThrow(_stmt, "ownerJid")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _result: MutableList<JoinedRoom> = mutableListOf()
        // Each step yields one row, and an owner with no rooms gets an empty list.
        while (_stmt.step()) {
          val _item: JoinedRoom
          val _tmpRoomJid: String
          _tmpRoomJid = _stmt.getText(_columnIndexOfRoomJid)
          val _tmpOwnerJid: String
          _tmpOwnerJid = _stmt.getText(_columnIndexOfOwnerJid)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          _item = JoinedRoom(_tmpRoomJid,_tmpOwnerJid,_tmpNickname)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRoom(roomJid: String, ownerJid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM joined_rooms WHERE roomJid = ? AND ownerJid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, roomJid)
      _argIndex = 2
      _stmt.bindText(_argIndex, ownerJid)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
