/*
 * Room access for the contacts table. Both list queries order by position and then by name
 * ignoring case, so contacts with the same position fall back to alphabetical order.
 */
package app.dalremex.sapp.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY position ASC, name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY position ASC, name COLLATE NOCASE ASC")
    suspend fun getAll(): List<ContactEntity>

    @Insert
    suspend fun insert(contact: ContactEntity): Long

    @Delete
    suspend fun delete(contact: ContactEntity)

    @Update
    suspend fun update(contact: ContactEntity)

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun observeById(id: Long): Flow<ContactEntity?>

    /**
     * LIMIT 1 returns at most one flagged contact. clearEmergency resets the flag on every row so
     * that a single contact can then be set.
     */
    @Query("SELECT * FROM contacts WHERE isEmergency = 1 LIMIT 1")
    fun observeEmergency(): Flow<ContactEntity?>

    @Query("SELECT * FROM contacts WHERE isEmergency = 1 LIMIT 1")
    suspend fun getEmergency(): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun getById(id: Long): ContactEntity?

    @Query("UPDATE contacts SET isEmergency = 0")
    suspend fun clearEmergency()

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun count(): Int

    /**
     * COALESCE yields -1 on an empty table, so adding 1 gives position 0 for the first contact.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM contacts")
    suspend fun maxPosition(): Int
}
