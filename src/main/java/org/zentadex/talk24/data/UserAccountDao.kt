/*
 * Room access to the user_accounts table: a live Flow of all accounts, plus suspend calls to
 * insert, update, delete and find the active account, with isActive marking the current one.
 */
package org.zentadex.talk24.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.zentadex.talk24.model.UserAccount

@Dao
interface UserAccountDao {
    /**
     * Active rows sort first, then by most recent lastSeen. Room emits the list again after each
     * change to the table.
     */
    @Query("SELECT * FROM user_accounts ORDER BY isActive DESC, lastSeen DESC")
    fun getAllAccounts(): Flow<List<UserAccount>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAccount(account: UserAccount)

    @Update
    suspend fun updateAccount(account: UserAccount)

    @Delete
    suspend fun deleteAccount(account: UserAccount)

    @Query("SELECT * FROM user_accounts WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveAccount(): UserAccount?

    @Query("UPDATE user_accounts SET isActive = 0")
    suspend fun deactivateAllAccounts()
}
