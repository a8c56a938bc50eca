package app.dalremex.sapp.data.settings

/**
 * Les réglages de sapp, avec leurs valeurs par défaut.
 */
data class SappSettings(
    // Onglet Sons
    val ringEnabled: Boolean = true,
    val announceEnabled: Boolean = true,
    val callFilterEnabled: Boolean = true,
    // Moteur TTS, null = moteur système. Voix choisie, null = voix par défaut du moteur.
    val ttsEngine: String? = null,
    val ttsVoice: String? = null,
    val ttsRate: Float = 0.9f,
    // Onglet Fond d'écran (patchwork en coin d'écran)
    val cornerMode: CornerMode = CornerMode.NONE,
    /** Références des photos utilisées par le patchwork. */
    val cornerPhotos: List<String> = emptyList(),
    // Message d'accueil
    val homeMessage: String = "",
    val homeMessageType: HomeMessageType = HomeMessageType.NOTE,
)
