package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recorded call the filter intercepted. letThrough records how it was resolved. */
@Entity(tableName = "filtered_calls")
data class FilteredCallEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,                  // original number
    val numberKey: String,               // normalized, for matching/counting
    val timestamp: Long,                 // millis
    val letThrough: Boolean,             // true = let through, false = rejected
)
