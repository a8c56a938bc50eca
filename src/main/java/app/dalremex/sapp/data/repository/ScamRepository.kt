package app.dalremex.sapp.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.withTransaction
import app.dalremex.sapp.data.db.PhishingDao
import app.dalremex.sapp.data.db.PhishingDomainEntity
import app.dalremex.sapp.data.db.SappDatabase
import app.dalremex.sapp.data.settings.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Anti-scam.
 *
 *  1. KNOWN PHISHING — the links in a message are checked against two community
 *     blocklists refreshed in the background (malware-filter's phishing-filter
 *     and Phishing.Database). No URL leaves the phone: we download the lists,
 *     we store them, we match locally.
 *  2. SCAMS WE DON'T KNOW YET — a small list of fraud formulations (urgency,
 *     parcels, bank, tax...). Anything that raises an eyebrow → we don't block,
 *     we point it out.
 *
 * Each list is imported in a single transaction; the larger one is only
 * downloaded on an unmetered network.
 */
class ScamRepository(
    private val context: Context,
    private val database: SappDatabase,
    private val dao: PhishingDao,
    private val settings: SettingsRepository,
) {
    private class Source(
        val id: String,
        val url: String,
        /** true = only downloaded on an unmetered network */
        val wifiOnly: Boolean,
        /** Minimum interval between two downloads, in ms. */
        val everyMs: Long,
    )

    private val sources = listOf(
        Source("phishing-filter", "https://malware-filter.gitlab.io/malware-filter/phishing-filter-domains.txt", wifiOnly = false, everyMs = 12 * HOUR),
        Source("phishing-database", "https://raw.githubusercontent.com/mitchellkrogza/Phishing.Database/master/phishing-domains-ACTIVE.txt", wifiOnly = true, everyMs = 3 * 24 * HOUR),
    )

    /**
     * Serializes refreshes so two callers never delete and insert the same source at once.
     */
    private val mutex = Mutex()

    val domainCount: Flow<Int> = dao.observeCount()
    /**
     * This follows only the 'phishing-filter' source, not the wifi-only one.
     */
    val lastRefresh: Flow<Long> = settings.observeListRefreshedAt("phishing-filter")

    /** Re-downloads the lists we are due for. */
    suspend fun refreshIfNeeded(force: Boolean = false): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            val onWifi = isUnmetered()
            sources.forEach { source ->
                if (System.currentTimeMillis() - settings.listRefreshedAt(source.id) < source.everyMs && !force) return@forEach
                // force skips only the interval check. The wifi-only source is still skipped on a
                // metered network.
                if (source.wifiOnly && !onWifi) return@forEach

                // A throwing download is swallowed here, so one failing source does not stop the
                // other.
                runCatching { download(source.url) }
                    .onSuccess { domains ->
                        if (domains.size < 100) return@onSuccess // an empty list is a download error, not 'no more threats'
                        // The delete and the inserts share one transaction. A lookup never sees
                        // the source half-emptied, and a failed insert rolls back to the previous
                        // rows. The inserts go in batches of 2,000.
                        database.withTransaction {
                            dao.deleteSource(source.id)
                            domains.chunked(2_000).forEach { chunk ->
                                dao.insertAll(chunk.map { PhishingDomainEntity(it, source.id) })
                            }
                        }
                        // This is reached only after a kept import. A short, failed or non-200
                        // download leaves the timestamp alone, so the next call retries instead of
                        // waiting everyMs.
                        settings.markListRefreshed(source.id)
                    }
            }
        }
    }

    /** A line per domain, lowercased, without comments. */
    private fun download(url: String): List<String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("User-Agent", "Sapp")
        try {
            // An empty result is then rejected by the size check in refreshIfNeeded.
            if (connection.responseCode != 200) return emptyList()
            return connection.inputStream.bufferedReader().useLines { lines ->
                lines.map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("!") && '.' in it && ' ' !in it }
                    .toList()
            }
        } finally {
            // This runs on every exit, including the early non-200 return.
            connection.disconnect()
        }
    }

    /**
     * Without an active network or its capabilities, the network counts as metered.
     */
    private fun isUnmetered(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Assesses a message. [knownSender] = the sender is known: some verdicts
     * then become a warning rather than a red card.
     */
    suspend fun assess(body: String, knownSender: Boolean): ScamVerdict {
        val hosts = extractHosts(body)
        if (hosts.isNotEmpty()) {
            // Checking parent domains too: if evil.com is listed,
            // login.pay.evil.com is caught as well.
            val candidates = hosts.flatMap(::parentDomains).distinct().take(200)
            val known = withContext(Dispatchers.IO) { dao.findKnown(candidates) }
            if (known.isNotEmpty()) {
                return ScamVerdict(ScamLevel.DANGER, "Ce lien mène vers un site connu pour les arnaques.")
            }
            // This runs only after a blocklist miss, and it matches the shortener itself or any
            // subdomain of it.
            if (hosts.any { host -> SHORTENERS.any { short -> host == short || host.endsWith(".$short") } }) {
                // A shortener hides the real address: only dangerous from a stranger.
                return ScamVerdict(
                    if (knownSender) ScamLevel.CAUTION else ScamLevel.DANGER,
                    "Ce lien cache sa vraie adresse.",
                )
            }
        }

        // Only the first matching pattern counts. Patterns start with \b but have no closing
        // boundary, so 'colis' also matches 'colissimo' and 'gagne' also matches 'gagner'. They
        // are written without accents, hence the normalize() first.
        val phrase = normalize(body).let { text -> SCAM_PATTERNS.firstOrNull { it.containsMatchIn(text) } }
        // Branch order matters. A suspicious phrase is DANGER when there is a link or an unknown
        // sender, and only CAUTION from a known sender without a link.
        return when {
            phrase != null && (hosts.isNotEmpty() || !knownSender) -> ScamVerdict(
                ScamLevel.DANGER, "Ce message ressemble à une arnaque connue.",
            )
            phrase != null -> ScamVerdict(
                ScamLevel.CAUTION, "Ce message contient des mots souvent utilisés dans les arnaques : " +
                    "en cas de doute, téléphonez à la personne.",
            )
            hosts.isNotEmpty() && !knownSender -> ScamVerdict(
                ScamLevel.DANGER, "Message d'un numéro inconnu avec un lien.",
            )
            !knownSender -> ScamVerdict(ScamLevel.CAUTION, "Message d'un numéro inconnu.")
            else -> ScamVerdict.SAFE
        }
    }

    companion object {
        /**
         * 3,600,000 ms, so 12 * HOUR = 43,200,000.
         */
        private const val HOUR = 60 * 60 * 1_000L

        // Group 1 captures the host, with or without scheme and 'www.'.
        // A full stop, comma or closing bracket may follow it, as at the end of a sentence.
        private val urlRegex = Regex(
            """(?:https?://)?(?:www\.)?((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,24})(?=[/:?#\s.,)]|$)""",
            RegexOption.IGNORE_CASE,
        )

        /** Shorteners: they hide the real address. */
        private val SHORTENERS = listOf(
            "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "is.gd", "cutt.ly", "rb.gy",
            "shorturl.at", "tiny.cc", "s.id", "rebrand.ly", "t.ly", "bl.ink", "short.io",
            "lnkd.in", "qrco.de", "u.to", "v.gd",
        )

        /**
         * Phrases that follow a structure. Not exhaustive — that is the point:
         * they warn, without claiming to know everything.
         */
        private val SCAM_PATTERNS = listOf(
            // Variants of the 'hi mum / I got a new number' scam.
            "nouveau numero", "mon numero a change", "j'ai change de numero",
            "telephone (est )?(casse|tombe)", "c'est (moi|maman|papa|ta fille|ton fils)",
            "nieuw nummer", "mijn telefoon is kapot",
            // Parcels and customs.
            "colis", "livraison (en attente|echouee|suspendue)", "frais de (douane|livraison|port)",
            "bpost", "dhl", "postnl", "pakket",
            // Digital identity and bank credentials.
            "itsme", "carte (bancaire|de banque)? ?(bloquee|expiree|suspendue)",
            "compte (bloque|suspendu|desactive)", "verifi(er|ez|cation) (votre|ton) (compte|identite)",
            "mettre a jour (vos|tes) (donnees|informations)", "code (de securite|de verification|pin|digipass|card reader)",
            "lecteur de carte", "digipass", "virement (urgent|immediat)",
            // Refunds, fines, tax authorities.
            "rembourse(ment|r)", "amende", "impaye", "huissier", "spf finances", "myminfin",
            "mutuelle", "ebox", "remboursement d'impot", "teruggave",
            // Miracle prizes.
            "gagne", "felicitations", "vous avez ete selectionne", "cadeau", "loterie", "bitcoin", "crypto",
            // Links and urgency.
            "cliquez (ici|sur le lien)", "klik (hier|op de link)", "urgent", "dringend",
            "dernier rappel", "laatste herinnering",
        ).map { Regex("\\b$it", RegexOption.IGNORE_CASE) }

        /** Hosts that appear in the text. */
        fun extractHosts(text: String): List<String> =
            urlRegex.findAll(text)
                .map { it.groupValues[1].lowercase() }
                // no point in looking up '10.0.0.1'
                .filterNot { it.matches(Regex("""\d+(\.\d+)+""")) }
                .distinct()
                .toList()

        /** From 'a.b.evil.com': a.b.evil.com, b.evil.com, evil.com. */
        fun parentDomains(host: String): List<String> {
            val labels = host.split('.')
            // The range stops one short of the last label, so a bare TLD like 'com' is never
            // looked up. 'a.b.evil.com' has 4 labels, giving indices 0..2 and 3 candidates.
            return (0 until labels.size - 1).map { labels.drop(it).joinToString(".") }
        }

        /**
         * Lowercases and strips accents so that 'même' matches 'meme'.
         */
        private fun normalize(text: String): String {
            val lower = text.lowercase()
            val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
            // NFD splits 'é' into 'e' plus a combining mark, and \p{Mn} removes that mark, so
            // 'échouée' becomes 'echouee'.
            return decomposed.replace(Regex("\\p{Mn}+"), "")
        }
    }
}
