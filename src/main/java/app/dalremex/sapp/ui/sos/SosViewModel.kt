package app.dalremex.sapp.ui.sos

import android.Manifest
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel

import app.dalremex.sapp.SappApp
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.service.Locator
import app.dalremex.sapp.util.Perms

import kotlinx.coroutines.launch

/** Déclenche l'alerte d'urgence : appel au proche en première urgence + SMS. */
class SosViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException if the Application is not SappApp.
     */
    private val container = (app as SappApp).container

    /**
     * Appelle le contact d'urgence du moment puis, si l'envoi de SMS est
     * autorisé, lui envoie un message avec la position si elle est connue.
     * Renvoie null s'il n'y a aucun contact d'urgence.
     */
    suspend fun trigger(activityContext: Context): SosOutcome? {
        // With no emergency contact, nothing is called or sent.
        val urgent = container.contacts.emergencyNow() ?: return null

        // The call is placed first, whether or not SMS is allowed.
        CallActions.call(activityContext, urgent.phone)

        val application = getApplication<Application>()
        // smsSent reflects only the permission; the send's own result is never reported back.
        val smsSent = Perms.granted(application, Manifest.permission.SEND_SMS)
        if (smsSent) {
            // appScope, pas viewModelScope.
            container.appScope.launch {
                val location = Locator.current(application)
                // Without a position, the SMS still goes out with a fallback line.
                val locationLine = location
                    ?.let { "Ma position : ${Locator.mapsLink(it)}" }
                    ?: "Je n'ai pas pu trouver ma position."
                container.sms.send(urgent.phone, "Message de Sapp : j'ai besoin d'aide. $locationLine")
            }
        }

        return SosOutcome(name = urgent.name, smsSent = smsSent)
    }
}
