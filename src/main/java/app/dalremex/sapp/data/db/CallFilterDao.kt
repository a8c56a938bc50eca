/*
 * Room access for the call filter, which logs intercepted calls in filtered_calls and keeps an
 * allowlist. Both tables are matched on numberKey, so a number must be normalized the same way
 * before each lookup.
 */
package app.dalremex.sapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallFilterDao {
    @Insert suspend fun insertCall(call: FilteredCallEntity): Long

    @Query("SELECT * FROM filtered_calls ORDER BY timestamp DESC")
    fun observeCalls(): Flow<List<FilteredCallEntity>>

    @Query("DELETE FROM filtered_calls WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long)

    /**
     * REPLACE means allowing a key that is already allowed overwrites its row and addedAt instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun allow(number: AllowedNumberEntity)

    @Query("DELETE FROM allowlist WHERE numberKey = :numberKey")
    suspend fun disallow(numberKey: String)

    /**
     * EXISTS yields 1 if any row matches and 0 otherwise.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM allowlist WHERE numberKey = :numberKey)")
    suspend fun isAllowed(numberKey: String): Int  // SQLite boolean

    @Query("SELECT * FROM allowlist ORDER BY addedAt DESC")
    fun observeAllowed(): Flow<List<AllowedNumberEntity>>

    /** Rejected calls from a number since [since] timestamp (millis). */
    @Query("SELECT COUNT(*) FROM filtered_calls WHERE numberKey = :numberKey AND letThrough = 0 AND timestamp >= :since")
    suspend fun countRejectedSince(numberKey: String, since: Long): Int
}
