/*
 * Hosts the Compose navigation UI and turns incoming intents into OpenRequest values that
 * SappNavHost receives as a flow. onCreate and onNewIntent both pass their intent through
 * handleIntent, which only queues requests on a shared buffered channel. Each resume also starts
 * SMS handling and launches a scam-data refresh through the application's container.
 */
package app.dalremex.sapp

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.dalremex.sapp.service.Notifier
import app.dalremex.sapp.ui.navigation.OpenRequest
import app.dalremex.sapp.ui.navigation.SappNavHost
import app.dalremex.sapp.ui.theme.SappTheme
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Buffered, so requests sent from onCreate before the composition starts collecting are held,
     * not lost.
     */
    private val requests = Channel<OpenRequest>(Channel.BUFFERED)
    private val requestFlow = requests.receiveAsFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            // Transparent system bars with dark icons
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // fromNewIntent is false here, so a home-category launch intent never queues
        // OpenRequest.Home.
        handleIntent(intent, fromNewIntent = false)
        setContent {
            SappTheme {
                SappNavHost(requestFlow)
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent, fromNewIntent = true)
    }

    override fun onResume() {
        super.onResume()
        // This cast needs the application class to be SappApp.
        val c = (application as SappApp).container
        // Start SMS handling if permission is granted
        c.sms.startIfAllowed()
        // Refresh the scam-database snapshot if needed
        c.appScope.launch { c.scams.refreshIfNeeded() }
    }

    private fun handleIntent(intent: android.content.Intent?, fromNewIntent: Boolean) {
        intent ?: return
        intent.getStringExtra(Notifier.EXTRA_OPEN_CONVERSATION)?.let { peer ->
            intent.removeExtra(Notifier.EXTRA_OPEN_CONVERSATION)
            requests.trySend(OpenRequest.Conversation(peer))
            return
        }
        // Home intent delivered to the running activity — go back to the home screen
        if (fromNewIntent && intent.hasCategory(android.content.Intent.CATEGORY_HOME)) {
            requests.trySend(OpenRequest.Home)
        }
    }
}
