package app.dalremex.sapp.service

/**
 * A downloadable voice: where it comes from ([repo]), which model file it uses, and its size
 * for the choice UI.
 */
data class SappVoiceSpec(
    val id: String,
    val label: String,
    val repo: String,
    val modelFile: String,
    val sizeMb: Int,
)
