/*
 * Draws the avatar of the contact held in confirm at a fixed 140 dp size, from its name and photo
 * path.
 */
package app.dalremex.sapp.ui.call

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.ui.components.Avatar

internal class AvatarContent(
    private val confirm: ContactEntity,
) {
    @Composable
    operator fun invoke() {
        Avatar(confirm.name, confirm.photoPath, 140.dp)
    }
}
