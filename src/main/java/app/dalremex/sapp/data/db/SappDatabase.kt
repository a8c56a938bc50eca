/*
 * Declares the Room database over six entity tables at schema version 3 and builds it under the
 * file name sapp.db. Upgrading from version 2 runs MIGRATION_2_3, which creates the call-filter
 * and phishing tables while keeping existing data. Any version change with no registered migration
 * path drops and recreates every table instead.
 */
package app.dalremex.sapp.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [MessageEntity::class, ContactEntity::class, QuickReplyEntity::class,
        AllowedNumberEntity::class, FilteredCallEntity::class, PhishingDomainEntity::class],
    version = 3,
    exportSchema = false
)
abstract class SappDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun quickReplyDao(): QuickReplyDao
    abstract fun callFilterDao(): CallFilterDao
    abstract fun phishingDao(): PhishingDao

    companion object {
        /** v2 -> v3: adds the call-filter tables and the phishing domain table. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the opened schema against the entity definitions, so these table and
                // index statements must match them column for column, or opening the database
                // fails.
                db.execSQL("CREATE TABLE IF NOT EXISTS `allowed_numbers` (`numberKey` TEXT NOT NULL, `number` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`numberKey`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `filtered_calls` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `numberKey` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `letThrough` INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_filtered_calls_numberKey` ON `filtered_calls` (`numberKey`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `phishing_domains` (`domain` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`domain`))")
            }
        }

        /**
         * Each call creates a new database instance, so callers should build it once and share it.
         */
        fun build(context: Context): SappDatabase =
            Room.databaseBuilder(context, SappDatabase::class.java, "sapp.db")
                .addMigrations(MIGRATION_2_3)
                .fallbackToDestructiveMigration()
                .build()
    }
}
