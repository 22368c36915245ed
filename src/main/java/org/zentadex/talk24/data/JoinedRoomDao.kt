/*
 * Room DAO for the rooms an owner account has joined, with a nickname for each. Reads and deletes
 * are filtered by ownerJid, so each owner's rows stay separate.
 */
package org.zentadex.talk24.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.zentadex.talk24.model.JoinedRoom

@Dao
interface JoinedRoomDao {

    /**
     * A row that conflicts on the table's key is rewritten instead of making the insert fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoom(room: JoinedRoom)

    // Holt nur MUCs des aktuell eingeloggten Owners
    @Query("SELECT * FROM joined_rooms WHERE ownerJid = :ownerJid")
    suspend fun getAllJoinedRooms(ownerJid: String): List<JoinedRoom>

    @Query("DELETE FROM joined_rooms WHERE roomJid = :roomJid AND ownerJid = :ownerJid")
    suspend fun deleteRoom(roomJid: String, ownerJid: String)
}
