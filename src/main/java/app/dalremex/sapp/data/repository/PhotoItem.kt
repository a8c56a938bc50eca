package app.dalremex.sapp.data.repository

import android.net.Uri

/** Une photo, identifiée par son URI de contenu et sa date. */
data class PhotoItem(
    val uri: Uri,
    val date: Long,
)
