/*
 * Severity levels of a scam check, ordered from none to danger.
 */
package app.dalremex.sapp.data.repository

enum class ScamLevel { NONE, CAUTION, DANGER }
