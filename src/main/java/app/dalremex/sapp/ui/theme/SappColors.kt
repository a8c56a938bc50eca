/*
 * Fixed opaque colours, each written as 0xAARRGGBB with alpha FF; SappTheme feeds several of them
 * into a Material light colour scheme, while the others stay outside that scheme.
 */
package app.dalremex.sapp.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette fixe “grandes zones de couleur”. */
object SappColors {
    val background = Color(0xFFFFFFFF)
    val onBackground = Color(0xFF111111)

    val messages = Color(0xFF0B3D91)      // bleu
    val photos = Color(0xFF145A32)        // vert
    val call = Color(0xFF4A148C)          // violet
    val family = Color(0xFF00594F)        // bleu-vert
    /**
     * Also serves as the Material error colour in SappTheme, paired with white content.
     */
    val sos = Color(0xFF9B1B1B)           // rouge
    val neutral = Color(0xFF37474F)       // gris
    val yes = Color(0xFF1B5E20)           // vert foncé (OUI)
    val badge = Color(0xFFFFD600)
    val onBadge = Color(0xFF111111)
    val secondary = Color(0xFF333333)
    val incomingBubble = Color(0xFFE3ECFA)
    val unreadCard = Color(0xFFFFF4C2)
    val warning = Color(0xFFFFE0B2)
    val onWarning = Color(0xFF4E2600)
}
