package app.dalremex.sapp.service

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.repository.CallDecision
import kotlinx.coroutines.launch

/**
 * Filtre des appels (rôle accordé par le téléphone) : chaque appel entrant est soumis au filtre
 * de Sapp. Un appel refusé ne sonne pas mais reste dans le journal d'appels.
 */
class CallScreener : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // Seuls les appels entrants passent par le filtre.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            callDetails.callDirection != Call.Details.DIRECTION_INCOMING
        ) {
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }
        // Un numéro masqué n'a pas d'adresse : le filtre le reçoit null.
        val number = callDetails.handle?.schemeSpecificPart
        val container = (applicationContext as SappApp).container
        container.appScope.launch {
            val response = when (container.callFilter.decide(number)) {
                CallDecision.REJECT -> CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(false)
                    .setSkipNotification(true)
                    .build()
                CallDecision.ALLOW -> CallResponse.Builder().build()
            }
            respondToCall(callDetails, response)
        }
    }
}
