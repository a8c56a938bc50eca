package app.dalremex.sapp.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette fixe “grandes zones de couleur”. */
object SappColors {
    /**
     * Values are ARGB; leading FF means fully opaque.
     */
    val Background = Color(0xFFFFFFFF)
    val OnBackground = Color(0xFF111111)

    val Messages = Color(0xFF0B3D91)      // bleu
    val Photos = Color(0xFF145A32)        // vert
    val Call = Color(0xFF4A148C)          // violet
    val Family = Color(0xFF00594F)        // bleu-vert
    val Sos = Color(0xFF9B1B1B)           // rouge
    val Neutral = Color(0xFF37474F)       // gris
    val Yes = Color(0xFF1B5E20)           // vert foncé (OUI)
    /**
     * Badge and Warning each pair with a dark "On" color for readable text on light fills.
     */
    val Badge = Color(0xFFFFD600)
    val OnBadge = Color(0xFF111111)
    val Secondary = Color(0xFF333333)
    val IncomingBubble = Color(0xFFE3ECFA)
    val UnreadCard = Color(0xFFFFF4C2)
    val Warning = Color(0xFFFFE0B2)
    val OnWarning = Color(0xFF4E2600)
}
