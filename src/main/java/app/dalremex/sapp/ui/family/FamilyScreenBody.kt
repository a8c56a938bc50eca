/*
 * Builds the family settings menu inside a column: a short instruction line, then a fixed sequence
 * of large menu buttons, then a centered version line at the bottom. Seven buttons pass a route
 * string to onNavigate, and the caller decides what each route opens. The home-screen button
 * instead calls Perms.openHomeSettings with the held context. The version text is computed once
 * and kept across recompositions.
 */
package app.dalremex.sapp.ui.family

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.util.Perms

/** Liste des fonctions de la section Famille, avec la version de l'app en bas. */
internal class FamilyScreenBody(private val onNavigate: (String) -> Unit, private val context: Context) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Body("À régler de préférence avec un proche.")
        MenuButton("Contacts favoris", "⭐") { onNavigate("family/favorites") }
        MenuButton("Protection anti-arnaque", "🛡️") { onNavigate("family/protection") }
        MenuButton("Accueil : photo et message", "🖼️") { onNavigate("family/home-look") }
        MenuButton("Voix de lecture", "🗣️") { onNavigate("family/voice-pick") }
        MenuButton("Réponses rapides", "💬") { onNavigate("family/replies") }
        MenuButton("Sonnerie et voix", "🔔") { onNavigate("family/voice") }
        MenuButton("Autorisations", "✅") { onNavigate("family/permissions") }
        MenuButton("Écran d'accueil du téléphone", "🏠") { Perms.openHomeSettings(context) }
        // remember keeps the label across recompositions, so the package manager is not queried on
        // every redraw.
        val version = remember {
            // Any exception from the package lookup falls back to "Version inconnue", so the
            // screen still draws.
            runCatching {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode only exists from API 28 (P); older releases have only the int
                // versionCode, widened to Long so both branches have the same type, e.g.
                // versionCode 12 shows "build 12".
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
                "Version ${info.versionName} (build $code)"
            }.getOrDefault("Version inconnue")
        }
        Text(
            "ℹ️ Sapp — $version", color = SappColors.secondary, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}
