/*
 * Result of a scam check with an optional reason; SAFE has level NONE and no reason.
 */
package app.dalremex.sapp.data.repository

data class ScamVerdict(val level: ScamLevel, val reason: String? = null) {
    companion object { val SAFE = ScamVerdict(ScamLevel.NONE) }
}
