package app.dalremex.sapp.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

/** L'activité derrière ce contexte (en remontant les ContextWrapper), ou null s'il n'y en a pas. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.findActivity()
    else -> null
}

/**
 * Lance [intent] sans jamais planter. Renvoie true si une activité a démarré, false si aucune
 * application ne sait l'ouvrir (ou si le système la refuse). Hors d'une activité (contexte de
 * l'application, service), l'intent part dans une nouvelle tâche.
 */
fun safeStart(context: Context, intent: Intent): Boolean {
    if (context.findActivity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
