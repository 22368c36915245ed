/*
 * Room DAO for rooms saved per owner account, with reads exposed as flows sorted newest savedAt
 * first.
 */
package org.zentadex.talk24.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.zentadex.talk24.model.SavedRoom

@Dao
interface SavedRoomDao {
    @Query("SELECT * FROM saved_rooms WHERE ownerJid = :ownerJid ORDER BY savedAt DESC")
    fun getSavedRoomsFlow(ownerJid: String): Flow<List<SavedRoom>>

    /**
     * Same query as the single-owner form, but it merges the saved rooms of several owners into
     * one list.
     */
    @Query("SELECT * FROM saved_rooms WHERE ownerJid IN (:ownerJids) ORDER BY savedAt DESC")
    fun getSavedRoomsForOwnersFlow(ownerJids: List<String>): Flow<List<SavedRoom>>

    /**
     * With REPLACE, saving a room that clashes with an existing row overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSavedRoom(room: SavedRoom)

    /**
     * Deletes only the row that matches both room and owner, so other owners' copies stay.
     */
    @Query("DELETE FROM saved_rooms WHERE roomJid = :roomJid AND ownerJid = :ownerJid")
    suspend fun deleteSavedRoom(roomJid: String, ownerJid: String)
}
