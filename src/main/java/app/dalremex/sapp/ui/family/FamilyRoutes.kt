package app.dalremex.sapp.ui.family

/**
 * Route strings for the family-personalization destinations.
 */
object FamilyRoutes {

    const val HOME_LOOK = "family/home-look"
    /**
     * The {id} segment is filled by contact(), so both must share the "family/contact/" prefix;
     * contact(42) gives "family/contact/42".
     */
    const val CONTACT = "family/contact/{id}"
    const val PERMISSIONS = "family/permissions"
    const val PROTECTION = "family/protection"
    const val VOICE = "family/voice"
    const val VOICE_PICK = "family/voice-pick"
    const val REPLIES = "family/replies"
    const val FAVORITES = "family/favorites"

    /** Builds the concrete [CONTACT] route for the given contact id. */
    fun contact(id: Long): String = "family/contact/$id"
}
