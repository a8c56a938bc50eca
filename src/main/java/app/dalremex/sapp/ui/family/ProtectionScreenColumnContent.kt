/*
 * Renders the protection panel as one vertical sequence: a call-filtering section whose control
 * depends on the OS version and on whether the call-screening role is held, then the recently
 * filtered calls, the always-allowed numbers, and finally the message-link section with list size,
 * freshness and a manual update button. Every input arrives as a Compose State read during
 * composition, so a change to any of them recomposes this content. Each user action is forwarded
 * to the view model or, for the role request, to the caller's launcher; this function only reads
 * hasRole.
 */
package app.dalremex.sapp.ui.family

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.db.AllowedNumberEntity
import app.dalremex.sapp.data.db.FilteredCallEntity
import app.dalremex.sapp.data.settings.SappSettings
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.TimeText

/** Panel content of the protection screen: call filtering, allowed numbers and scam-link lists. */
@Suppress("LongMethod", "ComplexMethod")
@Composable
internal fun ColumnScope.ProtectionScreenColumnContent(
    hasRole: Boolean,
    context: Context,
    roleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: ProtectionViewModel,
    settings: androidx.compose.runtime.State<SappSettings?>,
    calls: androidx.compose.runtime.State<List<FilteredCallEntity>>,
    allowed: androidx.compose.runtime.State<List<AllowedNumberEntity>>,
    domains: androidx.compose.runtime.State<Int>,
    lastRefresh: androidx.compose.runtime.State<Long>,
    updating: androidx.compose.runtime.State<Boolean>,
) {
    SectionTitle("📞 Appels")
    Note(
        "Seuls les favoris, les contacts du téléphone et les numéros autorisés sonnent. " +
            "Un inconnu est refusé sans sonner ; s'il rappelle dans les 3 minutes " +
            "(médecin, hôpital…), le téléphone sonne. Un numéro masqué est toujours refusé.",
    )

    when {
        // RoleManager call screening needs API 29 (Q). On older versions only this notice is
        // shown, and the when stops here, so the role checks below are never reached.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
            Note(
                "Ce téléphone est trop ancien (Android 9 ou moins) pour filtrer les appels.",
                bold = true,
            )

        !hasRole -> {
            BigButton(
                text = "Activer le filtrage des appels",
                icon = "🛡️",
                containerColor = SappColors.yes,
                modifier = Modifier.fillMaxWidth().height(96.dp),
            ) {
                // getSystemService can return null. The safe call combined with == true means that
                // a missing manager or an unavailable role makes the tap do nothing.
                val rm = context.getSystemService(RoleManager::class.java)
                if (rm?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true) {
                    roleLauncher.launch(
                        rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
                    )
                }
            }
        }

        else ->
            settings.value?.let {
                // Shown only once settings have loaded. While settings.value is null, this branch
                // renders nothing at all.
                Toggle(
                    "Refuser les appels inconnus",
                    "🛡️",
                    it.callFilterEnabled,
                ) { on -> vm.setFilter(on) }
            }
    }

    if (calls.value.isNotEmpty()) {
        SectionTitle("Derniers appels filtrés")
        // Shows at most 30 rows. Each row gets the full allowed list, and its allow action passes
        // the raw number to the view model.
        calls.value.take(30).forEach { call ->
            FilteredCallRow(call, allowed.value) { vm.allow(call.number) }
        }
    }
    if (allowed.value.isNotEmpty()) {
        SectionTitle("Numéros toujours autorisés")
        // Each entity's formatted number is shown on the button, but removal is keyed by
        // numberKey.
        allowed.value.forEach { a ->
            BigButton(
                text = "Retirer " + PhoneUtil.spaced(a.number),
                icon = "🗑️",
                containerColor = SappColors.neutral,
                modifier = Modifier.fillMaxWidth().height(80.dp),
            ) { vm.disallow(a.numberKey) }
        }
    }

    SectionTitle("💬 Messages")
    Note(
        "Chaque lien reçu est comparé à des listes publiques de sites d'arnaque " +
            "(OpenPhish, PhishTank, IPThreat et Phishing.Database), mises à jour " +
            "automatiquement. Sapp repère aussi les formules des arnaques courantes " +
            "(colis, itsme, carte bloquée, « c'est mon nouveau numéro »…). Un message " +
            "suspect est encadré en rouge et annoncé comme tel.",
    )
    // A count of zero means the lists are not downloaded yet. A lastRefresh of zero or less drops
    // the relative-time clause and ends the sentence with a period.
    Note(
        if (domains.value > 0) {
            // With a comma-grouping locale, 412345 formats as "412,345" and then becomes "412
            // 345". Separators from other locales are left unchanged.
            val n = "%,d".format(domains.value).replace(',', ' ')
            "Sites d'arnaque connus : $n" +
                if (lastRefresh.value > 0) {
                    ", liste mise à jour ${TimeText.relative(lastRefresh.value)}."
                } else {
                    "."
                }
        } else {
            "Les listes ne sont pas encore téléchargées (il faut Internet)."
        },
        bold = true,
    )
    Note("La grande liste (≈ 400 000 sites) ne se télécharge qu'en Wi-Fi.")
    // Only the label reflects updating. The button stays tappable, so a tap during an update still
    // calls updateLists again.
    BigButton(
        if (updating.value) "Mise à jour en cours…" else "Mettre à jour maintenant",
        "🔄",
        SappColors.family,
        Modifier.fillMaxWidth().height(88.dp),
    ) { vm.updateLists() }
    Note(
        "Pour signaler une arnaque en Belgique : transférez le message à suspect@safeonweb.be.",
    )
}
