package app.dalremex.sapp.data.system

/**
 * État courant du téléphone pour l'écran d'accueil : heure, date et batterie.
 */
data class DeviceStatus(
    val time: String,
    val date: String,
    val batteryLabel: String,
    val batteryIsLow: Boolean,
)
