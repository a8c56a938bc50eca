/*
 * Room access for saved quick replies, listed by position and then by id when positions tie.
 */
package app.dalremex.sapp.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuickReplyDao {
    @Query("SELECT * FROM quick_replies ORDER BY position ASC, id ASC")
    fun observeAll(): Flow<List<QuickReplyEntity>>

    @Insert
    suspend fun insert(reply: QuickReplyEntity): Long

    @Delete
    suspend fun delete(reply: QuickReplyEntity)

    @Query("SELECT COUNT(*) FROM quick_replies")
    suspend fun count(): Int

    /**
     * COALESCE gives -1 for an empty table, so the next position, the max plus 1, starts at 0.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM quick_replies")
    suspend fun maxPosition(): Int
}
