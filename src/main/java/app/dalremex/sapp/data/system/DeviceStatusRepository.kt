/*
 * Builds a snapshot of the time, the date and the battery state, and turns system time and battery
 * broadcasts into a Flow that recomputes the snapshot on each broadcast. The battery percentage
 * comes from the sticky battery intent, and BatteryWording turns it into a label and a low flag.
 */
package app.dalremex.sapp.data.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Émet l'état du téléphone et renvoie un nouvel état à chaque tic de minute,
 * changement d'heure ou de fuseau, ou changement de batterie.
 */
class DeviceStatusRepository(private val context: Context) {

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH)
    /**
     * Gives the full day and month names, for example "lundi 3 mars". current() then capitalises
     * the first letter.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

    /**
     * The receiver is registered when collection starts and unregistered when it is cancelled, so
     * each collector gets its own receiver. distinctUntilChanged drops repeated snapshots, such as
     * battery broadcasts that arrive within the same minute at the same percentage.
     */
    val status: Flow<DeviceStatus> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            // trySend is used because onReceive cannot suspend. It does not wait when the channel
            // cannot accept the value.
            override fun onReceive(c: Context, intent: Intent) { trySend(current()) }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)        // chaque minute
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Sends an initial value so collectors do not wait for the first broadcast.
        trySend(current())
        awaitClose { context.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    fun current(): DeviceStatus {
        val now = LocalDateTime.now()
        val time = now.format(timeFormatter)
        val dateRaw = now.format(dateFormatter)
        val date = dateRaw.replaceFirstChar { it.titlecase(Locale.FRENCH) }

        // Registering a null receiver only returns the current sticky battery intent. If that
        // intent is null, every value below falls back to -1.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // For example, level 45 with scale 50 gives 90. A missing level gives -1, which
        // BatteryWording shows as the plain "Batterie".
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
        val s = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = s == BatteryManager.BATTERY_STATUS_CHARGING
        val full = s == BatteryManager.BATTERY_STATUS_FULL
        val wording = BatteryWording.describe(percent, charging, full)

        return DeviceStatus(
            time = time,
            date = date,
            batteryLabel = wording.label,
            batteryIsLow = wording.isLow,
        )
    }
}
