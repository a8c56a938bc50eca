package app.dalremex.sapp.util

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Les heures et les dates en toutes lettres, en français, lisibles à l'écran comme à voix haute.
 */
object TimeText {

    private val hourFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH)

    /**
     * Depuis quand : « à l'instant », « il y a 5 minutes », « aujourd'hui à 14:05 »,
     * « hier à 14:05 », « mardi à 14:05 » dans la semaine, puis « le 3 mars ».
     */
    fun relative(millis: Long): String {
        val nowMillis = System.currentTimeMillis()
        val minutes = (nowMillis - millis) / 60_000
        if (minutes < 1) return "à l'instant"
        if (minutes < 60) return "il y a $minutes minute" + if (minutes > 1) "s" else ""
        val time = at(millis)
        val days = daysAgo(time, nowMillis)
        return when {
            days == 0L -> "aujourd'hui à ${time.format(hourFormat)}"
            days == 1L -> "hier à ${time.format(hourFormat)}"
            days in 2L..6L -> "${weekday(time)} à ${time.format(hourFormat)}"
            else -> "le " + date(time, nowMillis)
        }
    }

    /**
     * Le moment complet : « aujourd'hui à 14:05 », « hier à 14:05 », sinon
     * « mardi 3 mars à 14:05 » (avec l'année si ce n'est pas l'année en cours).
     */
    fun full(millis: Long): String {
        val nowMillis = System.currentTimeMillis()
        val time = at(millis)
        val hour = time.format(hourFormat)
        return when (daysAgo(time, nowMillis)) {
            0L -> "aujourd'hui à $hour"
            1L -> "hier à $hour"
            else -> "${weekday(time)} ${date(time, nowMillis)} à $hour"
        }
    }

    private fun at(millis: Long): ZonedDateTime =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())

    /** Jours de calendrier écoulés (0 = aujourd'hui, 1 = hier). */
    private fun daysAgo(time: ZonedDateTime, nowMillis: Long): Long {
        val today = at(nowMillis).toLocalDate()
        return today.toEpochDay() - time.toLocalDate().toEpochDay()
    }

    private fun weekday(time: ZonedDateTime): String =
        time.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRENCH)

    /** « 3 mars », « 1er mai », avec l'année si elle n'est pas celle d'aujourd'hui. */
    private fun date(time: ZonedDateTime, nowMillis: Long): String {
        val day = time.dayOfMonth.let { if (it == 1) "1er" else it.toString() }
        val month = time.month.getDisplayName(TextStyle.FULL, Locale.FRENCH)
        val year = if (time.year != at(nowMillis).year) " ${time.year}" else ""
        return "$day $month$year"
    }
}
