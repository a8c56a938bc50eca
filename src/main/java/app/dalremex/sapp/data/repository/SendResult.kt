/*
 * Possible outcomes of an attempt to send a message.
 */
package app.dalremex.sapp.data.repository

enum class SendResult { SENT, PENDING, NO_NETWORK, FAILED }
