/*
 * Room access for phishing domains tagged by source. findKnown returns the subset of the given
 * domains that are stored, so a whole list is checked in one query.
 */
package app.dalremex.sapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhishingDao {
    /**
     * A duplicate domain replaces its row and takes the newer source.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(domains: List<PhishingDomainEntity>)

    @Query("DELETE FROM phishing_domains WHERE source = :source")
    suspend fun deleteSource(source: String)

    @Query("SELECT domain FROM phishing_domains WHERE domain IN (:domains)")
    suspend fun findKnown(domains: List<String>): List<String>

    @Query("SELECT COUNT(*) FROM phishing_domains")
    fun observeCount(): Flow<Int>
}
