/*
 * The domain is the key, so each domain appears once whatever its source.
 */
package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "phishing_domains")
data class PhishingDomainEntity(
    @PrimaryKey val domain: String,
    val source: String,
)
