package app.dalremex.sapp.data.repository

/**
 * Regroupe les photos en deux albums :
 *
 *  - [mine]     : photos de l'utilisateur ;
 *  - [received] : photos reçues.
 */
data class PhotoAlbums(
    val mine: List<PhotoItem>,
    val received: List<PhotoItem>,
)
