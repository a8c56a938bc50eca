/*
 * Runs a help flow whose current step is held in local Compose state. Ask shows a confirmation
 * panel, and No leaves through onBack. Yes starts the view model's trigger in a coroutine, and its
 * result picks the next step: null leads to NotReady, and anything else leads to Done carrying
 * that outcome. Both end steps render SosMessage, whose single button calls onHome.
 */
package app.dalremex.sapp.ui.sos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.components.Emoji
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens

import kotlinx.coroutines.launch

/** Guided "Help": confirms, then calls the emergency contact. */
@Composable
fun SosScreen(onBack: () -> Unit, onHome: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so recomposition
    // reuses it instead of creating a new one.
    val vm: SosViewModel = viewModel()
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, so a trigger still running then
    // never writes step.
    val scope = rememberCoroutineScope()
    // Plain remember does not survive activity recreation, so a configuration change puts the flow
    // back at Ask.
    var step by remember { mutableStateOf<SosStep>(SosStep.Ask) }

    // Routes system back to onBack at every step, including after Done.
    BackHandler { onBack() }

    SectionScaffold(title = "À l'aide", emoji = "\uD83C\uDD98", onBack = onBack, onHome = onHome) {
        // Binding step to s lets the Done branch smart-cast and read s.outcome, which the
        // delegated var itself does not allow.
        when (val s = step) {
            SosStep.Ask -> ConfirmPanel(
                question = "Avez-vous besoin d'aide ?",
                yesLabel = "OUI, appeler",
                yesIcon = "\uD83D\uDCDE",
                onYes = {
                    // Falls back to the "not ready" message when no emergency contact is set.
                    scope.launch {
                        val outcome = vm.trigger(context)
                        // For example, an outcome whose smsSent is false shows only the "Sapp
                        // appelle" line with its name, while true adds a blank line and the
                        // position sentence.
                        step = if (outcome == null) SosStep.NotReady else SosStep.Done(outcome)
                    }
                },
                onNo = onBack,
                detail = "Sapp va appeler votre contact d'urgence et le prévenir.",
                topContent = sosHeader,
            )

            // From NotReady the button goes home, not back to Ask.
            SosStep.NotReady -> SosMessage(
                emoji = "\uD83C\uDD98",
                text = "Aucun contact d'urgence n'est encore choisi. Demandez à un proche de le régler dans les Réglages.",
                onClick = onHome,
            )

            is SosStep.Done -> SosMessage(
                emoji = "\uD83D\uDCDE",
                text = "Sapp appelle ${s.outcome.name}." +
                    if (s.outcome.smsSent) "\n\nUn message avec votre position lui est aussi envoyé." else "",
                onClick = onHome,
            )
        }
    }
}

@Composable
private fun SosMessage(emoji: String, text: String, onClick: () -> Unit) {
    // fillMaxSize with Arrangement.Center centres short content, and verticalScroll keeps long
    // text reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SappDimens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Emoji(icon = emoji, fontSize = 72.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.headlineLarge,
            color = SappColors.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        BigButton(
            text = "D'accord",
            icon = "\uD83D\uDC4D",
            containerColor = SappColors.neutral,
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp),
            onClick = onClick,
        )
    }
}
