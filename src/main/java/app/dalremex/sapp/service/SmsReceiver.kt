package app.dalremex.sapp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import app.dalremex.sapp.SappApp

import kotlinx.coroutines.launch

/**
 * Receives incoming SMS; the parts of a multi-part message are joined back into one body per
 * sender and handed to the SMS repository.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Group the parts of a long (multi-part) message by their sender.
        val bySender = messages.filterNotNull()
            .groupBy { it.originatingAddress ?: it.displayOriginatingAddress ?: "" }
        // Senders that resolve to a blank address are dropped. Each sender's parts are joined in
        // delivery order.
        val reassembled = bySender
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, parts) -> parts.joinToString("") { it.messageBody ?: "" } }
        // Returning here skips goAsync when nothing is left to deliver.
        if (reassembled.isEmpty()) return
        val container = (context.applicationContext as SappApp).container
        // Keeps the broadcast alive during the coroutine. finish() runs in finally even if a
        // handler throws.
        val pending = goAsync()
        container.appScope.launch {
            try {
                for ((from, body) in reassembled) container.sms.onSmsReceived(from, body)
            } finally { pending.finish() }
        }
    }
}
