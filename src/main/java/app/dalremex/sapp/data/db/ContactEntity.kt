/*
 * One saved contact row. An id of 0 lets Room assign the key on insert, and position sets its
 * order in lists.
 */
package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val relation: String = "",
    val phone: String,
    val photoPath: String? = null,
    val position: Int = 0,
    val isEmergency: Boolean = false,
)
