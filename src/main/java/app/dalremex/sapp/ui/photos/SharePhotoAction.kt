/*
 * Shares a Confirm step's photo URI with its contact; any other step fails the cast.
 */
package app.dalremex.sapp.ui.photos

import android.content.Context
import app.dalremex.sapp.service.CallActions

internal suspend fun sharePhotoAction(context: Context, target: SendStep) {
    val confirm = target as SendStep.Confirm
    CallActions.sharePhoto(context, confirm.photo.uri, confirm.contact)
}
