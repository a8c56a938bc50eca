/*
 * Defines the app's typography and wraps content in a MaterialTheme whose light colour scheme and
 * text styles come from SappColors and SappTypography. Only five text styles are overridden, and
 * Typography keeps its defaults for the rest, so a style such as bodyMedium stays at Material's
 * size.
 */
package app.dalremex.sapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Typographie : grosse, claire, jamais en dessous de bodyLarge (22sp) pour le contenu utile. */
val SappTypography = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 72.sp,
        lineHeight = 80.sp,
    ),
    headlineLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 42.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 36.sp,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 22.sp,
        lineHeight = 30.sp,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        lineHeight = 32.sp,
    ),
)

/**
 * Call this at the root of any composable tree that should read these colours and text styles
 * through MaterialTheme.
 */
@Composable
fun SappTheme(content: @Composable () -> Unit) {
    // Primary, secondary and tertiary take the messages, photos and call colours, each with white
    // content; surface reuses the background pair, so surfaces and backgrounds share white with
    // near-black content.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = SappColors.messages,
            onPrimary = Color.White,
            secondary = SappColors.photos,
            onSecondary = Color.White,
            tertiary = SappColors.call,
            onTertiary = Color.White,
            background = SappColors.background,
            onBackground = SappColors.onBackground,
            surface = SappColors.background,
            onSurface = SappColors.onBackground,
            error = SappColors.sos,
            onError = Color.White,
        ),
        typography = SappTypography,
        content = content,
    )
}
