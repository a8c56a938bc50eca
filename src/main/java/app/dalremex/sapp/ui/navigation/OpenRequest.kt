package app.dalremex.sapp.ui.navigation

/**
 * Demande d'ouverture venue de l'extérieur (notification, touche Accueil), transmise par
 * MainActivity à [SappNavHost]. Chaque demande revient d'abord à l'accueil.
 */
sealed interface OpenRequest {
    /** Ouvre la conversation de clé [key], par-dessus la liste des messages. */
    data class Conversation(val key: String) : OpenRequest

    /** Revient simplement à l'accueil. */
    data object Home : OpenRequest
}
