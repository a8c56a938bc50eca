package app.dalremex.sapp.util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Petits outils sur les numéros de téléphone : comparaison, clé de conversation, affichage.
 */
object PhoneUtil {

    /** Chiffres gardés dans une clé : assez pour reconnaître un numéro avec ou sans indicatif. */
    private const val KEY_DIGITS = 9

    /** Un numéro auquel on peut répondre a au moins ce nombre de chiffres (pas un numéro court). */
    private const val MIN_REPLY_DIGITS = 7

    /** Indicatifs des pays les plus probables, par code ISO du pays du téléphone. */
    private val callingCodes = mapOf(
        "BE" to "32", "FR" to "33", "NL" to "31", "LU" to "352", "DE" to "49", "CH" to "41",
        "AT" to "43", "ES" to "34", "PT" to "351", "IT" to "39", "GB" to "44", "IE" to "353",
        "DK" to "45", "SE" to "46", "NO" to "47", "FI" to "358", "PL" to "48", "CZ" to "420",
        "GR" to "30", "RO" to "40", "TR" to "90", "MA" to "212", "DZ" to "213", "TN" to "216",
        "SN" to "221", "CI" to "225", "CM" to "237", "CD" to "243", "US" to "1", "CA" to "1",
    )

    /** Les seuls chiffres 0-9 de [s], dans l'ordre. */
    fun digits(s: String): String = s.filter { it in '0'..'9' }

    /**
     * Clé normalisée d'une adresse, pour comparer et regrouper les conversations : les derniers
     * chiffres du numéro, de sorte que « 0470 12 34 56 » et « +32 470 12 34 56 » donnent la même
     * clé. Une adresse avec des lettres (expéditeur nommé) ou sans chiffre garde son texte, en
     * minuscules.
     */
    fun key(address: String): String {
        val trimmed = address.trim()
        val d = digits(trimmed)
        if (d.isEmpty() || trimmed.any { it.isLetter() }) return trimmed.lowercase(Locale.ROOT)
        return d.takeLast(KEY_DIGITS)
    }

    /** True si [a] et [b] désignent le même numéro (même clé, non vide). */
    fun sameNumber(a: String, b: String): Boolean {
        val ka = key(a)
        return ka.isNotEmpty() && ka == key(b)
    }

    /**
     * Le numéro à afficher, par paires de chiffres : « 06 12 34 56 78 ». Un numéro international
     * garde son indicatif à part : « +33 6 12 34 56 78 ». Les numéros courts et les expéditeurs
     * nommés restent tels quels.
     */
    fun spaced(number: String): String {
        val compact = number.filterNot { it.isWhitespace() }
        if (compact.length <= 4 || compact.any { it.isLetter() }) return compact
        if (compact.startsWith("+")) {
            val rest = compact.drop(1)
            if (rest.length <= 2) return compact
            val national = rest.drop(2)
            // Paires depuis la fin : le chiffre seul reste en tête, juste après l'indicatif.
            val pairs = national.reversed().chunked(2).map { it.reversed() }.reversed()
            return "+" + rest.take(2) + " " + pairs.joinToString(" ")
        }
        return compact.chunked(2).joinToString(" ")
    }

    /**
     * Les chiffres du numéro avec l'indicatif du pays, sans « + » ni « 00 », pour un lien wa.me.
     * Un numéro national prend l'indicatif du pays du téléphone (carte SIM, réseau, sinon la
     * langue du système). Null si le numéro est trop court ou si le pays n'est pas connu.
     */
    fun internationalDigits(phone: String, context: Context): String? {
        val trimmed = phone.trim()
        val d = digits(trimmed)
        if (d.length < MIN_REPLY_DIGITS || trimmed.any { it.isLetter() }) return null
        if (trimmed.startsWith("+")) return d
        if (d.startsWith("00")) return d.drop(2).takeIf { it.length >= MIN_REPLY_DIGITS }
        val code = callingCodes[countryIso(context)] ?: return null
        val national = when {
            // En Amérique du Nord, le « 1 » devant un numéro à dix chiffres est déjà l'indicatif.
            code == "1" && d.length == 11 && d.startsWith("1") -> return d
            // L'Italie garde le 0 des fixes après l'indicatif.
            code == "39" -> d
            else -> d.removePrefix("0")
        }
        return code + national
    }

    /**
     * True si un SMS peut être renvoyé à cette adresse : un vrai numéro, pas un numéro court
     * (service, banque) ni un expéditeur nommé.
     */
    fun canReply(address: String?): Boolean {
        if (address.isNullOrBlank()) return false
        if (address.any { it.isLetter() }) return false
        return digits(address).length >= MIN_REPLY_DIGITS
    }

    private fun countryIso(context: Context): String {
        val tm = context.getSystemService(TelephonyManager::class.java)
        val iso = tm?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: tm?.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        return iso.uppercase(Locale.ROOT)
    }
}
