package app.dalremex.sapp.service

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Voix Sapp téléchargeables : le catalogue ([VOICES]), l'état d'installation de chacune (lu sur ses
 * fichiers), le téléchargement et la suppression.
 *
 * Rangement, dans le stockage de l'app : `filesDir/sapp-voices/<id>/` tient le modèle
 * ([SappVoiceSpec.modelFile]) et `tokens.txt` ; `filesDir/sapp-voices/espeak-ng-data/` tient les
 * données de phonétisation, communes à toutes les voix.
 *
 * Adresses, prises dans le dépôt de la voix ([SappVoiceSpec.repo]) :
 * `https://huggingface.co/<repo>/resolve/main/<fichier>` pour le modèle, `tokens.txt`, et
 * `espeak-ng-data.zip` (seulement si les données communes manquent encore).
 */
class SappVoiceManager(context: Context) {

    private val root = File(context.applicationContext.filesDir, "sapp-voices")

    /** Données espeak-ng partagées par toutes les voix (le `dataDir` du moteur). */
    val espeakDir: File = File(root, "espeak-ng-data")

    private val _status = MutableStateFlow(VOICES.associate { it.id to installedStatus(it) })

    /** État de chaque voix du catalogue, par identifiant. */
    val status: StateFlow<Map<String, SappVoiceStatus>> = _status.asStateFlow()

    private fun voiceDir(spec: SappVoiceSpec) = File(root, spec.id)

    fun modelFile(spec: SappVoiceSpec): File = File(voiceDir(spec), spec.modelFile)

    fun tokensFile(spec: SappVoiceSpec): File = File(voiceDir(spec), "tokens.txt")

    /** Une voix est installée quand son modèle, ses jetons et les données espeak sont là. */
    fun isInstalled(id: String): Boolean {
        val spec = spec(id)
        return modelFile(spec).isFile && tokensFile(spec).isFile && espeakDir.isDirectory
    }

    private fun installedStatus(spec: SappVoiceSpec): SappVoiceStatus =
        if (isInstalled(spec.id)) SappVoiceStatus.Installed else SappVoiceStatus.NotInstalled

    private fun setStatus(id: String, s: SappVoiceStatus) {
        _status.update { it + (id to s) }
    }

    /**
     * Télécharge la voix [id] : `Downloading(percent)` pendant le transfert (le pourcentage suit le
     * modèle, le gros fichier), puis `Installed`, ou `Failed` et les fichiers partiels effacés.
     * Vrai quand la voix est installée.
     */
    suspend fun download(id: String): Boolean = withContext(Dispatchers.IO) {
        val spec = spec(id)
        setStatus(spec.id, SappVoiceStatus.Downloading(0))
        val base = "https://huggingface.co/${spec.repo}/resolve/main/"
        val ok = runCatching {
            voiceDir(spec).mkdirs()
            fetch(base + "tokens.txt", tokensFile(spec)) { _, _ -> }
            if (!espeakDir.isDirectory) {
                val zip = File(root, "espeak-ng-data.zip.part")
                fetch(base + "espeak-ng-data.zip", zip) { _, _ -> }
                try { unzip(zip, espeakDir) } finally { zip.delete() }
            }
            // Without a length from the server, the catalogue size stands in for the total.
            var lastPercent = 0
            fetch(base + spec.modelFile, modelFile(spec)) { done, total ->
                val expected = if (total > 0) total else spec.sizeMb * 1_000_000L
                val percent = (done * 100 / expected).toInt().coerceIn(0, 99)
                if (percent != lastPercent) {
                    lastPercent = percent
                    setStatus(spec.id, SappVoiceStatus.Downloading(percent))
                }
            }
        }.isSuccess && isInstalled(spec.id)
        if (!ok) voiceDir(spec).deleteRecursively()
        setStatus(spec.id, if (ok) SappVoiceStatus.Installed else SappVoiceStatus.Failed)
        ok
    }

    /** Efface les fichiers de la voix [id] ; les données espeak communes restent. */
    fun delete(id: String) {
        val spec = spec(id)
        voiceDir(spec).deleteRecursively()
        setStatus(spec.id, SappVoiceStatus.NotInstalled)
    }

    /**
     * Copie [url] dans [dest] en passant par un fichier `.part`, renommé à la fin, pour qu'un
     * transfert coupé ne laisse jamais un fichier qui a l'air complet. [progress] reçoit les octets
     * reçus et la longueur annoncée (-1 si inconnue).
     */
    private fun fetch(url: String, dest: File, progress: (Long, Long) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP ${conn.responseCode} pour $url")
            }
            val total = conn.contentLengthLong
            val part = File(dest.path + ".part")
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                }
            }
            dest.delete()
            if (!part.renameTo(dest)) error("Renommage impossible : $dest")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Décompresse [zip] dans [target] ; un dossier `espeak-ng-data/` en tête des chemins est
     * retiré. Le dossier n'apparaît qu'une fois complet.
     */
    private fun unzip(zip: File, target: File) {
        val tmp = File(target.path + ".part")
        tmp.deleteRecursively()
        tmp.mkdirs()
        val base = tmp.canonicalPath + File.separator
        ZipInputStream(zip.inputStream()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val name = entry.name.removePrefix("${target.name}/")
                if (name.isEmpty()) continue
                val out = File(tmp, name)
                // An entry may not climb out of the folder (e.g. "../x").
                if (!out.canonicalPath.startsWith(base)) error("Chemin refusé : ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zin.copyTo(it) }
                }
            }
        }
        target.deleteRecursively()
        if (!tmp.renameTo(target)) error("Renommage impossible : $target")
    }

    companion object {
        /** Le catalogue, dans l'ordre où il est proposé ; la première voix sert par défaut. */
        val VOICES: List<SappVoiceSpec> = listOf(
            SappVoiceSpec(
                id = "siwis",
                label = "Siwis (voix de femme)",
                repo = "csukuangfj/vits-piper-fr_FR-siwis-medium",
                modelFile = "fr_FR-siwis-medium.onnx",
                sizeMb = 65,
            ),
            SappVoiceSpec(
                id = "tom",
                label = "Tom (voix d'homme)",
                repo = "csukuangfj/vits-piper-fr_FR-tom-medium",
                modelFile = "fr_FR-tom-medium.onnx",
                sizeMb = 65,
            ),
        )

        /** La voix [id] du catalogue ; un identifiant inconnu ou absent donne la première. */
        fun spec(id: String?): SappVoiceSpec = VOICES.firstOrNull { it.id == id } ?: VOICES.first()
    }
}
