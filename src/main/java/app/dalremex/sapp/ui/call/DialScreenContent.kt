/*
 * Renders the manual dialing screen from two caller-owned states: the characters typed so far and
 * whether a call confirmation is pending. Keypad taps append to the number, Effacer removes the
 * last character, and Appeler only raises the confirmation flag. The call itself is placed from
 * the confirmation panel's yes action. Because both states are passed in, the caller decides how
 * long the typed number and a pending confirmation persist.
 */
package app.dalremex.sapp.ui.call

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.Keypad
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.PhoneUtil

/**
 * Content of DialScreen: a full-width phone-number display and a big dial keypad.
 * Tapping "Appeler" asks for confirmation before calling.
 */
@Composable
fun DialScreenContent(
    context: Context,
    numberState: MutableState<String>,
    confirmState: MutableState<Boolean>
) {
    // These delegates read and write the caller's MutableState directly, so assignments here
    // recompose every place that reads those states.
    var number by numberState
    var confirmCall by confirmState

    // While a confirmation is pending, the panel replaces the whole screen. Both answers clear the
    // flag first. Yes then calls the number unchanged, so the digits are still shown when the
    // keypad returns.
    if (confirmCall) {
        ConfirmPanel(
            question = "Appeler le ${PhoneUtil.spaced(number)} ?",
            yesLabel = "OUI, appeler",
            yesIcon = "📞",
            onYes = { confirmCall = false; CallActions.call(context, number) },
            onNo = { confirmCall = false }
        )
        // The early return keeps the keypad and buttons out of composition while the panel is
        // shown.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SappDimens.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Number display — full width
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(18.dp))
                .border(3.dp, SappColors.neutral, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // An empty number shows a placeholder hint in the secondary colour rather than an
            // empty bordered box.
            if (number.isEmpty()) {
                FitText("Tapez le numéro", maxSize = 28.sp, color = SappColors.secondary,
                    fontWeight = FontWeight.Normal)
            } else {
                // The stored number stays exactly as typed; only the displayed copy goes through
                // PhoneUtil.spaced, with FitText sizing bounded between 40 and 18 sp.
                FitText(PhoneUtil.spaced(number), maxSize = 40.sp, minSize = 18.sp,
                    color = SappColors.onBackground)
            }
        }
        Spacer(Modifier.height(SappDimens.gap))

        // Each row is a telephone keypad row from top to bottom. The * and # keys are appended
        // like digits and passed to the call as typed.
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("*", "0", "#")
        )
        // Input is capped at 20 characters: a key pressed at length 19 is accepted, and further
        // taps are silently ignored.
        Keypad(rows = keys, onKey = { d -> if (number.length < 20) number += d })
        Spacer(Modifier.height(SappDimens.gap))

        Row(
            horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
            verticalAlignment = Alignment.Top
        ) {
            // dropLast on an empty string returns an empty string, so Effacer does nothing harmful
            // when nothing is typed. The short 120 ms debounce lets repeated taps delete
            // characters in quick succession.
            BigButton(
                text = "Effacer",
                icon = "⌫",
                containerColor = SappColors.neutral,
                modifier = Modifier.weight(1f).height(88.dp),
                debounceMs = 120L,
                onClick = { number = number.dropLast(1) }
            )
            // A tap with nothing typed does nothing, so the confirmation panel never appears for
            // an empty number.
            BigButton(
                text = "Appeler",
                icon = "📞",
                containerColor = SappColors.yes,
                modifier = Modifier.weight(1f).height(88.dp),
                onClick = { if (number.isNotEmpty()) confirmCall = true }
            )
        }
        Spacer(Modifier.height(SappDimens.gap))
    }
}
