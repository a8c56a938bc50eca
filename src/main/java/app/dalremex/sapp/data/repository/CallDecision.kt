/*
 * Outcome of screening one incoming call: let through or reject.
 */
package app.dalremex.sapp.data.repository

enum class CallDecision { ALLOW, REJECT }
