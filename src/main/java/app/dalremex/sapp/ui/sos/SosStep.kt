package app.dalremex.sapp.ui.sos

/** État de la confirmation d'alerte. */
internal sealed interface SosStep {
    data object Ask : SosStep
    /**
     * Data objects and the data class get structural equality and readable toString.
     */
    data class Done(val outcome: SosOutcome) : SosStep
    data object NotReady : SosStep
}
