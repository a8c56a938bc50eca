package app.dalremex.sapp

import android.app.Application
import app.dalremex.sapp.data.AppContainer
import kotlinx.coroutines.launch

class SappApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.notifier.createChannels()
        // Steps run in order, so quick replies are seeded before SMS handling starts.
        // MainActivity.onResume repeats the last two calls, possibly overlapping these.
        container.appScope.launch {
            container.quickReplies.seedIfNeeded()
            // Start SMS handling if permission is already held
            container.sms.startIfAllowed()
            // Refresh the local scam-database snapshot in the background if needed
            container.scams.refreshIfNeeded()
        }
    }
}
