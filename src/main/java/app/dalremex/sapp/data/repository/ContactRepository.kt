package app.dalremex.sapp.data.repository

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.room.withTransaction
import app.dalremex.sapp.data.db.ContactDao
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.db.SappDatabase
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Contact storage: Room rows plus the photo files we copy into internal storage.
 *
 * Photos are copied, not referenced by URI.
 */
class ContactRepository(
    private val context: Context,
    private val database: SappDatabase,
    private val dao: ContactDao,
) {
    val favorites: Flow<List<ContactEntity>> = dao.observeAll()
    val emergencyContact: Flow<ContactEntity?> = dao.observeEmergency()

    fun observe(id: Long): Flow<ContactEntity?> = dao.observeById(id)

    /** Reads the current emergency contact once. */
    suspend fun emergencyNow(): ContactEntity? = dao.getEmergency()

    suspend fun all(): List<ContactEntity> = dao.getAll()

    /**
     * Imports a contact chosen in the system picker. Returns the new row id, or null if the list
     * is full or the picked entry has no number.
     */
    suspend fun addFromPicker(dataUri: Uri): Long? = withContext(Dispatchers.IO) {
        if (dao.count() >= MAX_FAVORITES) return@withContext null

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
        )
        // Query failures and an empty cursor both end the import with null.
        val picked = runCatching {
            context.contentResolver.query(dataUri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@withContext null
                Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2))
            }
        }.getOrNull() ?: return@withContext null

        val (name, number, photoUri) = picked
        if (number.isNullOrBlank()) return@withContext null

        // A failed photo copy leaves photoPath null, and the contact is still inserted.
        val photoPath = photoUri
            ?.let { copyPhoto(Uri.parse(it)) }

        dao.insert(
            ContactEntity(
                name = name?.takeIf { it.isNotBlank() } ?: number,
                phone = number,
                photoPath = photoPath,
                position = dao.maxPosition() + 1,
            ),
        )
    }

    /** Copies a picked photo to internal storage and returns its path, or null. */
    suspend fun copyPhoto(uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            val destination = File(context.filesDir, "contacts")
                .apply { mkdirs() }
                .resolve("photo_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input ->
                // A copy that fails partway leaves no file behind.
                runCatching {
                    FileOutputStream(destination).use { output -> input.copyTo(output) }
                }.onFailure { destination.delete() }.getOrThrow()
                destination.absolutePath
            }
        }.getOrNull()
    }

    suspend fun save(contact: ContactEntity) {
        // Read before the update so the old photo path is still known afterwards.
        val previous = dao.getById(contact.id)
        database.withTransaction {
            // Only one contact may be the emergency contact; clear the current one first.
            if (contact.isEmergency) dao.clearEmergency()
            dao.update(contact)
        }
        // Runs only after the transaction commits, so a failed update keeps the old file. The file
        // is removed only when the path actually changed.
        if (previous?.photoPath != null && previous.photoPath != contact.photoPath) {
            File(previous.photoPath).delete()
        }
    }

    suspend fun delete(contact: ContactEntity) {
        dao.delete(contact)
        contact.photoPath?.let { File(it).delete() }
    }

    /** Swaps a contact with its neighbour and renumbers all positions. */
    suspend fun move(id: Long, up: Boolean) {
        database.withTransaction {
            // Renumbers every row 0..n-1 in the order getAll returns them, so gaps from deletes
            // are closed before the swap. Positions 3, 7, 9 become 0, 1, 2.
            val ordered = dao.getAll().mapIndexed { index, contact -> contact.copy(position = index) }
            val from = ordered.indexOfFirst { it.id == id }
            val to = if (up) from - 1 else from + 1
            // An unknown id gives -1, and moving the first row up or the last row down falls
            // outside the list, so nothing is written.
            if (from < 0 || to !in ordered.indices) return@withTransaction

            val a = ordered[from]
            val b = ordered[to]
            ordered.forEach { contact ->
                when (contact.id) {
                    a.id -> dao.update(contact.copy(position = b.position))
                    b.id -> dao.update(contact.copy(position = a.position))
                    else -> dao.update(contact)
                }
            }
        }
    }

    companion object {
        const val MAX_FAVORITES = 8
    }
}
