package app.dalremex.sapp.data.settings

/**
 * Type du message d'accueil.
 */
enum class HomeMessageType {
    /** Note libre. */
    NOTE,

    /** Rappel. */
    REMINDER,
}
