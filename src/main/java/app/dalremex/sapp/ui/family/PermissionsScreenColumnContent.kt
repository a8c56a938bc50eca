/*
 * Renders the body of the permissions screen inside a caller's Column. It first shows an optional
 * "grant all" button for runtime permissions that are still missing, then one bordered card per
 * PermissionRow with its title, its detail, and either a done label or a grant button. The result
 * launcher and the asked set are owned by the caller and shared with it. The asked set stores row
 * titles that have already been requested, so a second tap on the same row opens the app settings
 * instead of requesting again.
 */
package app.dalremex.sapp.ui.family

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.util.Perms

internal class PermissionsScreenColumnContent(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val rows: List<PermissionRow>,
    private val context: Context,
    private val asked: MutableState<Set<String>>
) {
    /**
     * This is a member extension on ColumnScope, so it can only be called inside a Column's
     * content with an instance of this class in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // This is recomputed on every recomposition by checking each entry of Perms.allRuntime, so
        // the button asks only for permissions that are still not granted.
        val missing = Perms.allRuntime.filter { !Perms.granted(context, it) }
        // When every runtime permission is granted, the button is left out entirely rather than
        // disabled.
        if (missing.isNotEmpty()) {
            BigButton(
                text = "Tout autoriser",
                icon = "✅",
                containerColor = SappColors.yes,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                onClick = { launcher.launch(missing.toTypedArray()) }
            )
        }

        rows.forEach { row ->
            val shape = RoundedCornerShape(18.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(2.dp, SappColors.family, shape)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = row.title,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = SappColors.onBackground
                )
                Text(
                    text = row.detail,
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                    color = SappColors.secondary
                )
                // The granted flag comes from the row as the caller built it. This code does not
                // check it again.
                if (row.granted) {
                    Text(
                        text = "✅ C'est fait",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = SappColors.yes
                    )
                } else {
                    // A special action takes precedence. invoke() returns Unit, which is non-null,
                    // so the elvis branch is skipped. When special is null, the safe call yields
                    // null and the asked-or-settings choice runs instead.
                    BigButton(
                        text = "Autoriser",
                        icon = "👉",
                        containerColor = SappColors.family,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        onClick = {
                            row.special?.invoke()
                                ?: if (row.title in asked.value) {
                                    // Déjà demandé une fois : on ouvre les Réglages de l'app.
                                    Perms.openAppSettings(context)
                                } else {
                                    // The title is recorded before the launch, so the next tap on
                                    // this row goes to settings whatever the dialog's outcome.
                                    // Because rows are keyed by title, two rows with the same
                                    // title would share this flag.
                                    asked.value = asked.value + row.title
                                    launcher.launch(row.permissions.toTypedArray())
                                }
                        }
                    )
                }
            }
        }
    }
}
