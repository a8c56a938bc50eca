package app.dalremex.sapp.ui.photos

/** The tabs shown on the Photos screen. */
enum class PhotoTab { MINE, RECEIVED }
