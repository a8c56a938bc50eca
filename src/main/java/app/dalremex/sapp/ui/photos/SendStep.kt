package app.dalremex.sapp.ui.photos

import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.repository.PhotoItem

/**
 * Steps of the photo-sending flow: choose, then confirm.
 */
internal sealed interface SendStep {
    data object Choose : SendStep
    /**
     * Holds the chosen contact and photo together for confirmation.
     */
    data class Confirm(val contact: ContactEntity, val photo: PhotoItem) : SendStep
}
