/*
 * Room table row holding one quick-reply text; an id of 0 is generated on insert.
 */
package app.dalremex.sapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quick_replies")
data class QuickReplyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val position: Int = 0
)
