package app.dalremex.sapp.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Petites vibrations de confirmation. Sans vibreur, rien ne se passe. */
object Haptics {

    /** Un appui sur un bouton : une vibration très courte. */
    fun tap(context: Context) {
        vibrate(context, VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /** Une action réussie (message envoyé…) : deux vibrations courtes. */
    fun success(context: Context) {
        vibrate(context, VibrationEffect.createWaveform(longArrayOf(0, 40, 80, 40), -1))
    }

    private fun vibrate(context: Context, effect: VibrationEffect) {
        val vibrator = vibrator(context) ?: return
        if (!vibrator.hasVibrator()) return
        // Sans la permission VIBRATE ou si le service refuse, l'appui agit quand même.
        runCatching { vibrator.vibrate(effect) }
    }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
}
