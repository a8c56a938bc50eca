package app.dalremex.sapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The start command (README): starts Sapp as a phone does (SappApp, then MainActivity from the
 * launcher intent) under Robolectric, leaves it on its home screen, prints the texts the screen
 * shows and writes a PNG of the window to target/sapp-home.png. Not a test: surefire runs it only
 * when asked by name (-Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer.install()
        launchApp().use { scenario ->
            compose.waitForIdle()
            println("Sapp, écran d'accueil :")
            compose.shownTexts().forEach { println("  $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File(System.getProperty("sapp.png") ?: "target/sapp-home.png")
                png.parentFile?.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("PNG: ${png.absolutePath}")
            }
        }
    }
}
