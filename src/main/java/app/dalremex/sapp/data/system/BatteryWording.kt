package app.dalremex.sapp.data.system

/**
 * La phrase de batterie, fonction pure du pourcentage et des états de charge.
 * Les niveaux faibles sont signalés par [Wording.isLow].
 */
object BatteryWording {

    data class Wording(val label: String, val isLow: Boolean)

    fun describe(percent: Int, charging: Boolean, full: Boolean): Wording = when {
        // "pleine" aussi dès 98 % en charge
        full || (charging && percent >= 98) -> Wording("Batterie : pleine", false)
        charging -> Wording("Batterie : en train de se recharger", false)
        /**
         * A negative percent means the level is unknown and gets a neutral label, but the charging
         * cases above still take precedence.
         */
        percent < 0 -> Wording("Batterie", false)
        percent >= 70 -> Wording("Batterie : bien chargée", false)
        percent >= 35 -> Wording("Batterie : à moitié", false)
        /**
         * Only levels below 35 set isLow.
         */
        percent >= 15 -> Wording("Batterie : faible, pensez à la brancher", true)
        else -> Wording("Batterie : presque vide, branchez le téléphone", true)
    }
}
