/*
 * Launches the app as a launcher would and checks that home shows a clock, a battery line and the
 * five tile labels; the app scope is stopped after the test.
 */
package app.dalremex.sapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun stopApp() = stopAppScope()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentShowsHomeWithTimeBatteryAndFiveTiles() {
        launchApp().use {
            compose.waitForIdle()
            val texts = compose.shownTexts()
            // A clock text is one or two hour digits, a colon or an h, then two minute digits,
            // such as 9:05 or 14h05.
            assertTrue(texts.toString(), texts.any { Regex("""^\d{1,2}[:h]\d{2}$""").matches(it) })
            assertTrue(texts.toString(), texts.any { it.startsWith("Batterie") })
            for (tile in listOf("Messages", "Photos", "Appeler", "À l'aide", "Réglages")) {
                assertTrue("$tile missing in $texts", tile in texts)
            }
        }
    }
}
