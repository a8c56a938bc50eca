package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A number the user explicitly allowed. Matched against numberKey. */
@Entity(tableName = "allowlist")
data class AllowedNumberEntity(
    @PrimaryKey val numberKey: String,   // normalized number
    val number: String,                  // original number
    val addedAt: Long,
)
