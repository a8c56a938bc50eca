/*
 * Origin of a message. Queries compare it by name, as in 'SMS'.
 */
package app.dalremex.sapp.data.db

enum class MessageSource { SMS, WHATSAPP }
