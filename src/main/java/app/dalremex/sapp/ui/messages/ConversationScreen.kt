/*
 * Shows one conversation and an in-app reply wizard, both driven by a nullable ReplyStep held in
 * local state. A null step shows the message list; any other step gives the whole screen to one
 * wizard panel. Messages, quick replies and per-message verdicts are collected from
 * ConversationViewModel. The worst verdict feeds ScamBanner, and each message's own verdict feeds
 * its Bubble. Every send goes through sendNow, which moves to Sending, awaits vm.send in a
 * coroutine and then moves to Done. Both the on-screen and the system Back go through handleBack,
 * so Back steps through the wizard instead of leaving it.
 */
package app.dalremex.sapp.ui.messages

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.dalremex.sapp.data.db.MessageEntity
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.repository.ScamLevel
import app.dalremex.sapp.data.repository.ScamVerdict
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.CenteredMessage
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Haptics
import app.dalremex.sapp.util.PhoneUtil
import app.dalremex.sapp.util.TimeText

import kotlinx.coroutines.launch

/**
 * One conversation. Opening it marks it read.
 * Replying goes through the [ReplyStep] wizard. Suspicious messages get a
 * warning banner and a marked bubble — they are never blocked.
 */
@Composable
fun ConversationScreen(onBack: () -> Unit, onHome: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so it keeps the
    // same messages and verdicts across recompositions.
    val vm: ConversationViewModel = viewModel()
    // The State object is kept as well as the delegated value because scrollToLastMessage and
    // speakMessage receive the State itself, so they can read the list when they run rather than
    // the one captured at this composition.
    val messagesState = vm.messages.collectAsStateWithLifecycle()
    val messages by messagesState
    val quickReplies = vm.quickReplies.collectAsStateWithLifecycle()
    val verdictsState = vm.verdicts.collectAsStateWithLifecycle()
    val verdicts by verdictsState

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The step is kept as a State object so replyChoiceButtons, quickRepliesList and
    // replyResultContent can move the wizard. It uses remember, not rememberSaveable, so the
    // wizard position resets on recreation, while the draft below is saveable and the typed text
    // survives.
    val stepState = remember { mutableStateOf<ReplyStep?>(null) }
    var step by stepState
    var draft by rememberSaveable { mutableStateOf("") }

    // An empty conversation gives an empty name and a null source, so the title falls back to
    // "Messages" and canReply is false.
    val latest = messages.lastOrNull()
    val conversationName = latest?.conversationName.orEmpty()
    val source = latest?.source

    // Reply only where the app can send to this conversation.
    val destination = messages.lastOrNull { it.address != null }?.address
    // SMS replies depend on PhoneUtil.canReply for the found address, which may be null. WhatsApp
    // conversations can always reply, whatever the address.
    val canReply = when (source) {
        MessageSource.SMS -> PhoneUtil.canReply(destination)
        MessageSource.WHATSAPP -> true
        null -> false
    }

    // Worst verdict across the conversation drives the banner.
    val worst = verdicts.values.maxByOrNull { it.level.ordinal }
        ?.takeIf { it.level != ScamLevel.NONE }

    // Microphone dictation: the system speech recogniser returns the spoken
    // text, shown back for review before anything is sent (never auto-sent).
    val dictate = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        // A cancelled or empty recognition (null data, no results or blank text) returns to Choose
        // so another way can be picked. Otherwise the first result goes to Dictated for review.
        step = if (spoken.isNullOrBlank()) ReplyStep.Choose else ReplyStep.Dictated(spoken)
    }

    // Sends the text, then shows the outcome; the draft is cleared once the
    // message went out or is queued.
    fun sendNow(text: String) {
        // Sending is set before launching so the spinner shows at once and handleBack ignores Back
        // while the send is in flight.
        step = ReplyStep.Sending
        // The coroutine belongs to the composition's scope, so leaving the screen cancels it
        // before the Done step is set.
        scope.launch {
            val outcome = vm.send(text)
            // Any other outcome keeps the draft, so the typed text is still there if the user goes
            // back to Write.
            if (outcome == SendOutcome.SENT || outcome == SendOutcome.PENDING) {
                Haptics.success(ctx)
                draft = ""
            }
            // Done carries the sent text so the result panel can offer it again to sendNow.
            step = ReplyStep.Done(outcome, text)
        }
    }

    fun startDictation() {
        // Requests free-form French recognition, and the recogniser shows the prompt to the user.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Parlez maintenant")
        // launch throws ActivityNotFoundException when no activity handles speech recognition. The
        // catch turns that into an Info panel instead of a crash.
        try {
            dictate.launch(intent)
        } catch (e: ActivityNotFoundException) {
            step = ReplyStep.Info("La dictée n'est pas disponible sur ce téléphone. Vous pouvez écrire votre message.")
        }
    }

    // The reply wizard is fully in-app, so its back steps back through the
    // wizard instead of exiting to the list (a single Back still ends the
    // conversation from the list level).
    val handleBack: () -> Unit = {
        when (step) {
            // On the list, Back leaves the conversation.
            null -> onBack()
            // These end points of the wizard return straight to the list.
            ReplyStep.Choose, is ReplyStep.Done, is ReplyStep.Info -> step = null
            // Sending swallows both system and on-screen Back, so the outcome always reaches Done.
            ReplyStep.Sending -> { /* in flight — no back */ }
            is ReplyStep.ConfirmQuick -> step = ReplyStep.Quick
            else -> step = ReplyStep.Choose
        }
    }
    // System Back must mirror the on-screen retour arrow; inside the reply
    // wizard that means stepping back through it instead of finishing, and on
    // the list it still leaves the conversation.
    BackHandler(enabled = step != null, onBack = { handleBack() })

    // Mark read whenever a conversation opens or gets new messages.
    LaunchedEffect(messages.size) {
        // Keyed on the count, so each new arrival marks the conversation read again. The guard
        // skips marking while the list is still empty.
        if (messages.isNotEmpty()) vm.markRead()
    }

    // While composing / confirming / sending, the reply flow owns the screen
    // (no scrolling back history); otherwise show the live conversation.
    SectionScaffold(
        title = conversationName.ifEmpty { "Messages" },
        emoji = if (source == MessageSource.WHATSAPP) "🟢" else "💬",
        onBack = handleBack,
        // leaving for home also stops any playing read-aloud
        onHome = { vm.stopSpeaking(); onHome() },
    ) {
        // The step is captured into s so the branches can smart-cast it and read fields such as
        // text and outcome.
        when (val s = step) {
        null -> {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A banner appears only when some verdict is above NONE.
            worst?.let { ScamBanner(it) }

            // Fill the space above the Répondre button and keep it pinned to
            // the bottom; opening the conversation lands on the most recent
            // message instead of the oldest.
            val listState = rememberLazyListState()
            // This re-runs whenever the count changes, so new messages scroll into view. It
            // receives the State so it sees the list current when it runs.
            LaunchedEffect(messages.size) {
                scrollToLastMessage(listState, messagesState)
            }
            // weight(1f) takes whatever height is left after the banner and button, which keeps
            // the button at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(SappDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
            ) {
                // Keying items by id keeps each bubble's identity stable when messages are
                // inserted.
                items(messages, key = { it.id }) { entity ->
                    Bubble(
                        entity = entity,
                        verdict = verdicts[entity.id],
                        onListen = { speakMessage(entity, vm, conversationName, verdictsState) },
                    )
                }
            }

            // Without canReply the button is hidden, so the wizard cannot be entered from this
            // screen.
            if (canReply) {
            BigButton(
                text = "Répondre",
                icon = "↩️",
                containerColor = SappColors.messages,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SappDimens.screenPadding)
                    .padding(top = 8.dp)
                    .height(88.dp),
                onClick = { step = ReplyStep.Choose },
            )
            }
        }
        }

        // ── Reply wizard ────────────────────────────────────────────────────
        ReplyStep.Choose -> PanelColumn(content = replyChoiceButtons(conversationName, stepState, ::startDictation))

        // quickReplies is passed as State so the list can read the current replies.
        ReplyStep.Quick -> PanelColumn(content = quickRepliesList(quickReplies, stepState))

        is ReplyStep.ConfirmQuick -> {
            // The text is copied into a local so the onYes lambda sends exactly the confirmed
            // string.
            val text = s.text
            ConfirmPanel(
                question = "Envoyer ce message à $conversationName ?",
                detail = "« $text »",
                yesLabel = "OUI, envoyer",
                yesIcon = "📤",
                onYes = { sendNow(text) },
                onNo = { step = ReplyStep.Quick },
            )
        }

        ReplyStep.Write -> PanelColumn {
            Text(
                "Votre message à $conversationName",
                color = SappColors.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The draft is edited in place and kept when leaving Write with Back. It is cleared
            // only by a send that returns SENT or PENDING.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
            )
            // A blank or whitespace-only draft does nothing, and no message is shown.
            BigButton(
                text = "Envoyer",
                icon = "📤",
                containerColor = SappColors.messages,
                modifier = Modifier.fillMaxWidth(),
                onClick = { if (draft.isNotBlank()) sendNow(draft) },
            )
        }

        is ReplyStep.Dictated -> PanelColumn {
            Text(
                "« ${s.text} »",
                color = SappColors.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The dictated text is sent as shown, without copying it into draft. A successful send
            // still clears any older draft.
            BigButton(
                text = "Envoyer",
                icon = "📤",
                containerColor = SappColors.messages,
                modifier = Modifier.fillMaxWidth(),
                onClick = { sendNow(s.text) },
            )
            // This copies the dictation into the draft, replacing any earlier text, so it can be
            // corrected in the text field.
            BigButton(
                text = "Modifier",
                icon = "✏️",
                containerColor = SappColors.neutral,
                modifier = Modifier.fillMaxWidth(),
                onClick = { draft = s.text; step = ReplyStep.Write },
            )
            // Relaunches the recogniser. Its result replaces this step with a new Dictated or with
            // Choose.
            BigButton(
                text = "Recommencer",
                icon = "🎤",
                containerColor = SappColors.neutral,
                modifier = Modifier.fillMaxWidth(),
                onClick = { startDictation() },
            )
        }

        // The panel has no buttons, and handleBack ignores Back here, so the user waits for
        // vm.send to return.
        ReplyStep.Sending -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(80.dp),
                color = SappColors.messages,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                "Envoi en cours…",
                color = SappColors.onBackground,
                style = MaterialTheme.typography.headlineLarge,
            )
        }

        is ReplyStep.Done -> {
            // After a send that went out or is queued, return to the
            // conversation by itself.
            if (s.outcome == SendOutcome.SENT || s.outcome == SendOutcome.PENDING) {
                // The effect is keyed on this Done value, so it is cancelled if the user leaves
                // with D'accord or Back first. A failed send never auto-closes and waits for
                // Réessayer or D'accord.
                LaunchedEffect(s) {
                    // The pause lets the result be read before the list comes back. Leaving this
                    // Done value first cancels the effect, so it never closes a later step.
                    kotlinx.coroutines.delay(1_800)
                    step = null
                }
            }
            // replyResultContent receives sendNow, so a retry from the result panel goes through
            // Sending and Done again.
            PanelColumn(centered = true, content = replyResultContent(s, conversationName, vm, stepState, ::sendNow))
        }

        is ReplyStep.Info -> CenteredMessage(s.text, "🙂")
    }
    }
}

// ── Message bubble ──────────────────────────────────────────────────────────

@Composable
fun Bubble(
    entity: MessageEntity,
    verdict: ScamVerdict?,
    onListen: () -> Unit,
) {
    // Incoming bubbles sit at the start in the incoming colour. Outgoing bubbles sit at the end in
    // the messages colour with white text.
    val isIncoming = entity.isIncoming
    // Only DANGER marks a bubble. Lower levels appear only in the conversation banner.
    val danger = verdict?.level == ScamLevel.DANGER

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isIncoming) Alignment.Start else Alignment.End,
    ) {
        // At 0.88 of the width, a gap remains on the opposite side, so the alignment shows who
        // sent the message.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .clip(RoundedCornerShape(22.dp))
                .background(if (isIncoming) SappColors.incomingBubble else SappColors.messages)
                .then(
                    if (danger) Modifier.border(4.dp, SappColors.sos, RoundedCornerShape(22.dp))
                    else Modifier,
                )
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // The author line appears only when the entity has a non-null author.
                entity.author?.let {
                    Text(it, color = SappColors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    entity.body,
                    color = if (isIncoming) SappColors.onBackground else Color.White,
                    fontSize = 24.sp,
                    lineHeight = 32.sp,
                )
            }
        }

        if (danger) {
            Text(
                "⚠️ Message suspect : ne touchez à aucun lien",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = SappColors.sos,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Outgoing times are prefixed with "Vous, ", and incoming times show only the formatted
        // timestamp.
        Text(
            (if (isIncoming) "" else "Vous, ") + TimeText.full(entity.timestamp),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = SappColors.secondary,
            fontSize = 20.sp,
        )

        // Only incoming messages get a read-aloud button, which calls the onListen passed in by
        // the screen.
        if (isIncoming) {
            BigButton(
                text = "Écouter",
                icon = "🔊",
                containerColor = SappColors.neutral,
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .height(72.dp),
                onClick = onListen,
                contentDescription = "Écouter ce message",
            )
        }
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────────

@Composable
private fun PanelColumn(
    centered: Boolean = false,
    content: @Composable () -> Unit,
) {
    // verticalScroll lets tall panels with large text scroll. When centered, spacedBy with
    // CenterVertically centres the content if it fits within the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SappDimens.screenPadding),
        verticalArrangement = if (centered) Arrangement.spacedBy(SappDimens.gap, Alignment.CenterVertically)
        else Arrangement.spacedBy(SappDimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Any non-DANGER level passed in gets the milder informational wording. A verdict reason, when
 * present, replaces the default first sentence, and only DANGER adds the advice about codes.
 */
@Composable
private fun ScamBanner(verdict: ScamVerdict) {
    val isDanger = verdict.level == ScamLevel.DANGER
    // No fixed emoji: the sign depends on the level, so the text carries it.
    val text = if (isDanger) {
        "⚠️ Attention : ${verdict.reason ?: "ce message ressemble à une arnaque."} " +
            "Ne touchez à aucun lien. Ne donnez aucun code. Demandez à un proche."
    } else {
        "ℹ️ ${verdict.reason ?: "Message d'un numéro inconnu."} " +
            "Ne touchez à aucun lien. Demandez à un proche."
    }
    // Outer padding is applied before clip so the banner is inset from the screen edges. The
    // padding after the border keeps the text off the border.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SappDimens.screenPadding)
            .clip(RoundedCornerShape(16.dp))
            .background(SappColors.warning)
            .border(3.dp, SappColors.onWarning, RoundedCornerShape(16.dp))
            .padding(16.dp),
        color = SappColors.onWarning,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp,
    )
}
