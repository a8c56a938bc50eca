package app.dalremex.sapp.ui.sos

/**
 * Outcome of an SOS: the name, and whether the SMS was sent.
 */
data class SosOutcome(val name: String, val smsSent: Boolean)
