/*
 * Checks BatteryWording.describe case by case at the edges of its bands; each case pairs a level,
 * a charging flag and a full flag with the expected text and alert flag.
 */
package app.dalremex.sapp.home

import app.dalremex.sapp.data.system.BatteryWording
import app.dalremex.sapp.data.system.BatteryWording.Wording
import org.junit.Assert.assertEquals
import org.junit.Test

class BatteryWordingTest {
    @Test
    fun wordingAtItsBoundaries() {
        val low = "Batterie : faible, pensez à la brancher"
        val empty = "Batterie : presque vide, branchez le téléphone"
        // Per the cases: charging reads as recharging, but as full at 98. At -1 only the flags
        // decide. Otherwise 70 and up reads well charged, 35 to 69 half, 15 to 34 low and below 15
        // almost empty, the last two with the alert set.
        val cases = listOf(
            Triple(50, true, false) to Wording("Batterie : en train de se recharger", false),
            Triple(98, true, false) to Wording("Batterie : pleine", false),
            Triple(-1, false, true) to Wording("Batterie : pleine", false),
            Triple(-1, false, false) to Wording("Batterie", false),
            Triple(-1, true, false) to Wording("Batterie : en train de se recharger", false),
            Triple(70, false, false) to Wording("Batterie : bien chargée", false),
            Triple(69, false, false) to Wording("Batterie : à moitié", false),
            Triple(35, false, false) to Wording("Batterie : à moitié", false),
            Triple(34, false, false) to Wording(low, true),
            Triple(15, false, false) to Wording(low, true),
            Triple(14, false, false) to Wording(empty, true),
            Triple(0, false, false) to Wording(empty, true),
        )
        for ((input, expected) in cases) {
            // The input triple names the failing case.
            assertEquals(input.toString(), expected, BatteryWording.describe(input.first, input.second, input.third))
        }
    }
}
