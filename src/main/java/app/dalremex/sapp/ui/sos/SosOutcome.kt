package app.dalremex.sapp.ui.sos

/**
 * Resultado de una activación SOS: el nombre y si se mandó el SMS.
 */
data class SosOutcome(val name: String, val smsSent: Boolean)
