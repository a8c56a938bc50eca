/*
 * Shows the user's message conversations as a scrollable list of cards, each of which opens its
 * conversation when tapped. MessagesListScreen wraps the list in a section scaffold and a
 * permission gate for the SMS permissions. Inside the gate it asks MessagesViewModel to refresh
 * and then draws one ConversationCard for each pair of summary and scam verdict collected from the
 * model. ConversationCard turns the summary into the card layout and a spoken description. A red,
 * thicker border and an extra warning line appear only when the verdict level is DANGER.
 */
package app.dalremex.sapp.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalremex.sapp.data.db.MessageSource
import app.dalremex.sapp.data.repository.ConversationSummary
import app.dalremex.sapp.data.repository.ScamLevel
import app.dalremex.sapp.data.repository.ScamVerdict
import app.dalremex.sapp.ui.components.Avatar
import app.dalremex.sapp.ui.components.CenteredMessage
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.PermissionGate
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Perms
import app.dalremex.sapp.util.TimeText

// Liste des conversations SMS + WhatsApp. Les messages au contenu suspect
// sont signalés par un encadré rouge.

/** Étiquette d'un type de message. */
fun sourceLabel(source: MessageSource): String = when (source) {
    // The when expression must cover every MessageSource entry, so a new source will not compile
    // until it is given a label here.
    MessageSource.SMS -> "✉️ SMS"
    MessageSource.WHATSAPP -> "🟢 WhatsApp"
}

@Composable
fun MessagesListScreen(
    onOpenConversation: (String) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    SectionScaffold(
        title = "Messages", emoji = "💬",
        onBack = onBack, onHome = onHome,
    ) {
        PermissionGate(
            permissions = Perms.sms,
            isGranted = Perms::smsGranted,
            icon = "💬",
            explanation = "Pour afficher et envoyer vos messages, Sapp a besoin de votre accord.",
        ) {
            val model: MessagesViewModel = viewModel()
            // Keyed on Unit, so refresh runs once each time this gated content enters composition,
            // not on every recomposition.
            LaunchedEffect(Unit) { model.refresh() }

            // Collection follows the lifecycle, so updates stop while the screen is not at least
            // started.
            val conversations = model.conversations.collectAsStateWithLifecycle().value
            when {
                // While the list is still null, nothing is drawn at all; this keeps the
                // empty-state text from flashing before any data arrives.
                conversations == null -> {}
                conversations.isEmpty() ->
                    CenteredMessage("Pas encore de messages.", "💬")
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(SappDimens.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
                ) {
                    // Each item is a pair of summary and verdict, and the summary key is the item
                    // key, so keys must be unique within the list or LazyColumn will fail.
                    items(
                        conversations,
                        { it.first.key },
                    ) { (c, verdict) ->
                        val openConversation = remember(onOpenConversation, c) {
                            { onOpenConversation(c.key) }
                        }
                        // The click lambda is remembered per callback and conversation, so the
                        // card receives the same instance across recompositions.
                        ConversationCard(c, verdict, openConversation)
                    }
                }
            }
        }
    }
}

/** Une conversation dans la liste ; encadré rouge si le contenu est suspect. */
@Composable
private fun ConversationCard(
    c: ConversationSummary,
    verdict: ScamVerdict,
    onClick: () -> Unit,
) {
    // The description built next is handed to sappClickable together with this click handler.
    val sappClick = rememberSappClick(onClick)
    val shape = RoundedCornerShape(22.dp)
    val unread = c.unread > 0
    // Only DANGER counts as suspect; any other verdict level draws the card like a normal one.
    val suspect = verdict.level == ScamLevel.DANGER
    // For example, with 3 unread and a DANGER verdict the text becomes "Message de <name>, <time>,
    // 3 nouveaux, attention, message suspect"; with 1 unread it says "1 nouveau".
    val description = buildString {
        append("Message de ").append(c.name).append(", ")
            .append(TimeText.relative(c.timestamp))
        if (unread) append(", ").append(c.unread)
            .append(" nouveau").append(if (c.unread > 1) "x" else "")
        if (verdict.level == ScamLevel.DANGER) append(", attention, message suspect")
    }
    // The modifier order matters: clip comes before background so the fill follows the rounded
    // corners. The border reuses the same shape, and padding comes last so the clickable area
    // covers the whole card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 110.dp)
            .clip(shape)
            .background(if (unread) SappColors.unreadCard else SappColors.background)
            .border(
                width = if (suspect) 4.dp else 2.dp,
                color = if (suspect) SappColors.sos else SappColors.neutral,
                shape = shape,
            )
            .sappClickable(description, sappClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.name, c.photoPath, size = 68.dp)
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text column all the width left over after the avatar and the optional
        // badge.
        Column(Modifier.weight(1f)) {
            FitText(
                c.name, Modifier.fillMaxWidth(),
                maxSize = 30.sp, minSize = 18.sp, color = SappColors.onBackground,
            )
            Text(
                c.preview,
                color = SappColors.onBackground,
                fontSize = 22.sp,
                fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                lineHeight = 28.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // This visible warning repeats the red border in words, for readers who do not rely on
            // color alone.
            if (suspect) {
                Text(
                    "⚠️ Message suspect",
                    color = SappColors.sos, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                )
            }
            Text(
                "${sourceLabel(c.source)} · ${TimeText.relative(c.timestamp)}",
                color = SappColors.secondary, fontSize = 20.sp, lineHeight = 26.sp,
            )
        }
        // The badge is drawn only when there is at least one unread message, and it shows the raw
        // count.
        if (unread) {
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(SappColors.badge)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(
                    c.unread.toString(),
                    color = SappColors.onBadge,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
