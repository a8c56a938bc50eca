package app.dalremex.sapp.data.repository

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.dalremex.sapp.data.db.ContactDao
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.PhoneUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Résout un libellé lisible ("nom") pour un expéditeur donné par son adresse.
 * Croise :
 *   - d'abord les contacts enregistrés (Room) ;
 *   - à défaut, le carnet d'adresses Android (lecture à la volée, si la
 *     permission contacts est accordée).
 *
 * Retourne null si aucun nom n'est connu.
 */
class NameResolver(
    private val context: Context,
    private val contactDao: ContactDao,
) {
    /** Retourne un nom lisible pour l'adresse, ou null si inconnue. */
    suspend fun nameFor(address: String): String? {
        // Saved contacts take precedence over the Android address book.
        contactDao.getAll().firstOrNull { PhoneUtil.sameNumber(it.phone, address) }
            ?.name?.let { return it }
        phoneContactName(address)?.let { return it }
        return null
    }

    /** Hook optionnel : autorise une adresse (clé normalisée) même sans
     *  nom connu. */
    var allowedCheck: (suspend (String) -> Boolean)? = null

    /** True si un nom lisible est connu pour cette adresse, ou si le hook
     *  [allowedCheck] l'autorise. */
    suspend fun isKnown(address: String): Boolean {
        if (nameFor(address) != null) return true
        // The hook gets the normalized key, not the raw address; with no hook set, unnamed
        // addresses are unknown.
        return allowedCheck?.invoke(PhoneUtil.key(address)) == true
    }

    /** True si le nom ressemble à un numéro de téléphone brut. */
    fun looksLikeNumber(name: String?): Boolean {
        // Null or blank names are never numbers; "12-34-56" passes with 6 digits, "12345" fails.
        if (name.isNullOrBlank()) return false
        // Uniquement des chiffres et séparateurs, avec au moins 6 chiffres.
        return name.all { it.isDigit() || it in "+ -()." } &&
            PhoneUtil.digits(name).length >= 6
    }

    /**
     * Runs on the IO dispatcher because the content provider query blocks.
     */
    private suspend fun phoneContactName(address: String): String? = withContext(Dispatchers.IO) {
        if (!Perms.contactsGranted(context)) return@withContext null
        // Addresses with fewer than 3 digits skip the address book lookup.
        if (PhoneUtil.digits(address).length < 3) return@withContext null
        // Any query failure, or a blank display name, yields null.
        runCatching {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address)
            )
            val proj = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            context.contentResolver.query(uri, proj, null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
