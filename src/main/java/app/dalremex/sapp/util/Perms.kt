package app.dalremex.sapp.util

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.dalremex.sapp.service.NotificationListener

/**
 * Les autorisations dont Sapp a besoin : les listes à demander ensemble, les vérifications
 * (chacune un `(Context) -> Boolean`, relue à chaque appel, rien n'est mis en cache) et les
 * réglages du téléphone à ouvrir pour ce qui ne se demande pas par une fenêtre système.
 */
object Perms {

    /** Appeler directement, sans passer par le composeur. */
    val call: List<String> = listOf(Manifest.permission.CALL_PHONE)

    /** Recevoir, lire et envoyer des SMS. */
    val sms: List<String> = listOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
    )

    /** Lire les photos : READ_MEDIA_IMAGES à partir d'Android 13, le stockage avant. */
    val photos: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Afficher des notifications : une permission seulement à partir d'Android 13. */
    val notifications: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyList()
    }

    /** La position, pour le message d'urgence. */
    val location: List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Toutes les permissions demandées par une fenêtre système (« Tout autoriser »). */
    val allRuntime: List<String> =
        call + sms + listOf(Manifest.permission.READ_CONTACTS) + photos + notifications + location

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun callGranted(context: Context): Boolean = call.all { granted(context, it) }

    fun smsGranted(context: Context): Boolean = sms.all { granted(context, it) }

    fun contactsGranted(context: Context): Boolean = granted(context, Manifest.permission.READ_CONTACTS)

    fun photosGranted(context: Context): Boolean = photos.all { granted(context, it) }

    /** Toujours vrai sous Android 13 : il n'y a rien à demander. */
    fun notificationsGranted(context: Context): Boolean = notifications.all { granted(context, it) }

    /** La position approximative suffit : l'une des deux permissions est assez. */
    fun locationGranted(context: Context): Boolean = location.any { granted(context, it) }

    /** True si l'accès aux notifications est activé pour notre service d'écoute (WhatsApp). */
    fun listenerEnabled(context: Context): Boolean {
        val mine = ComponentName(context, NotificationListener::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == mine }
    }

    /** True si le téléphone n'endort pas Sapp pour économiser la batterie. */
    fun ignoringBatteryOptimizations(context: Context): Boolean {
        val power = context.getSystemService(PowerManager::class.java) ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** True si Sapp est l'écran d'accueil choisi du téléphone. */
    fun isDefaultHome(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /** La page de Sapp dans les réglages (pour une permission refusée définitivement). */
    fun openAppSettings(context: Context): Boolean = safeStart(
        context,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
    )

    /** La liste des applications qui ont accès aux notifications. */
    fun openListenerSettings(context: Context): Boolean =
        safeStart(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    /** La demande « ne pas optimiser la batterie » pour Sapp, sinon la liste générale. */
    fun openBatterySettings(context: Context): Boolean =
        safeStart(
            context,
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.fromParts("package", context.packageName, null),
            ),
        ) || safeStart(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    /** Le choix de l'écran d'accueil, sinon les réglages du téléphone. */
    fun openHomeSettings(context: Context): Boolean =
        safeStart(context, Intent(Settings.ACTION_HOME_SETTINGS)) ||
            safeStart(context, Intent(Settings.ACTION_SETTINGS))
}
