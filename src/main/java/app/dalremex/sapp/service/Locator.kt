package app.dalremex.sapp.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.dalremex.sapp.util.Perms
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** La position du téléphone, pour le message d'urgence. */
object Locator {

    /** Une dernière position plus récente que ça est prise telle quelle. */
    private const val FRESH_MS = 2 * 60_000L

    /** Attente maximale d'une nouvelle position. */
    private const val WAIT_MS = 10_000L

    /**
     * La position actuelle : la dernière connue si elle est récente, sinon une nouvelle mesure
     * attendue au plus quelques secondes (à défaut, la dernière connue, même ancienne). Null sans
     * la permission ou si le téléphone n'a aucune position.
     */
    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Location? {
        if (!Perms.locationGranted(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Sans la position précise, le GPS est refusé sur les anciennes versions d'Android.
        val fine = Perms.granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val providers = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { fine },
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return null

        val lastKnown = providers
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < FRESH_MS) return lastKnown

        val fresh = withTimeoutOrNull(WAIT_MS) { firstFix(context, manager, providers) }
        return fresh ?: lastKnown
    }

    /** Un lien Google Maps vers la position, lisible par n'importe quel téléphone. */
    fun mapsLink(location: Location): String =
        String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", location.latitude, location.longitude)

    /** La première position que donne l'un des [providers] ; les autres demandes sont annulées. */
    @SuppressLint("MissingPermission")
    private suspend fun firstFix(
        context: Context,
        manager: LocationManager,
        providers: List<String>,
    ): Location? = suspendCancellableCoroutine { cont ->
        val signals = providers.map { CancellationSignal() }
        // Les réponses arrivent sur le fil principal, les échecs de demande ici : on compte et on
        // ne reprend qu'une fois.
        val pending = AtomicInteger(providers.size)
        val done = AtomicBoolean(false)
        fun finish(location: Location?) {
            if (done.compareAndSet(false, true)) {
                signals.forEach { it.cancel() }
                cont.resume(location)
            }
        }
        cont.invokeOnCancellation { signals.forEach { it.cancel() } }
        providers.forEachIndexed { i, provider ->
            val asked = runCatching {
                LocationManagerCompat.getCurrentLocation(
                    manager, provider, signals[i], ContextCompat.getMainExecutor(context),
                ) { location ->
                    val left = pending.decrementAndGet()
                    if (location != null || left == 0) finish(location)
                }
            }.isSuccess
            if (!asked && pending.decrementAndGet() == 0) finish(null)
        }
    }
}
