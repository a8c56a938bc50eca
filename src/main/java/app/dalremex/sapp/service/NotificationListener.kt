package app.dalremex.sapp.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.repository.WhatsAppRepository
import kotlinx.coroutines.launch

/**
 * Reçoit les notifications du téléphone (accès accordé dans les réglages). Les messages WhatsApp
 * sont recopiés dans Sapp ; la notification de l'appli SMS pour un SMS que Sapp a déjà reçu et
 * annoncé est retirée, pour ne pas sonner deux fois.
 */
class NotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        // Nos propres notifications ne sont ni des messages WhatsApp ni des doublons.
        if (sbn.packageName == packageName) return
        val container = (applicationContext as SappApp).container
        if (sbn.packageName in WhatsAppRepository.PACKAGES) {
            container.whatsApp.onNotification(sbn)
            return
        }
        container.appScope.launch {
            if (container.sms.isDuplicateNotification(sbn)) {
                runCatching { cancelNotification(sbn.key) }
            }
        }
    }
}
