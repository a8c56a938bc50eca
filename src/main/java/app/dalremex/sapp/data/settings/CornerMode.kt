package app.dalremex.sapp.data.settings

/**
 * Mode du patchwork en coin d'écran.
 */
enum class CornerMode {
    /** Pas de patchwork. */
    NONE,

    /** Affiche une photo. */
    PHOTO,

    /** Fait défiler des photos. */
    SLIDESHOW,
}
