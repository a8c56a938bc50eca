package app.dalremex.sapp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dalremex.sapp.util.TapGuard
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The intent a launcher sends: MAIN + LAUNCHER on MainActivity. */
fun launcherIntent(): Intent =
    Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(ApplicationProvider.getApplicationContext<SappApp>(), MainActivity::class.java.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Starts the app as a launcher does; SappApp is already created by Robolectric from the manifest.
 * Two statics outlive a test: AndroidX's one view-model factory, bound to the first test's
 * application (dropped, so that this test's screens read this test's container), and TapGuard's
 * last tap while Robolectric's uptime clock restarts (cleared, so that the first tap counts).
 */
fun launchApp(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> {
    TapGuard::class.java.getDeclaredField("lastAccepted").apply { isAccessible = true }.setLong(null, 0L)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(intent)
}

/**
 * Ends what the test's app still runs in its scope (start-up work, SMS sync, announcements, the
 * reading voice's settings) and waits for it, idling the main looper: left running, it would reach
 * Android after Robolectric has torn the test down, and its failure would be charged to the next test.
 */
fun stopAppScope() {
    val job = ApplicationProvider.getApplicationContext<SappApp>().container.appScope.coroutineContext.job
    job.cancel()
    repeat(250) { if (job.isCompleted) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

/**
 * A person's tap on [node], scrolled into view when [scroll]: the main looper's clock first moves on
 * past TapGuard's pause after the last tap, then the screen settles.
 */
fun ComposeTestRule.tap(node: SemanticsNodeInteraction, scroll: Boolean = false) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    node.apply { if (scroll) performScrollTo() }.performClick()
    waitForIdle()
}

/** Every text the screen shows, in tree order (texts and content descriptions). */
fun ComposeTestRule.shownTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}
