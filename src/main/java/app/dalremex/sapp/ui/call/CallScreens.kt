package app.dalremex.sapp.ui.call

import android.content.Context
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.ui.components.Avatar
import app.dalremex.sapp.ui.components.EmptyState
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.PermissionGate
import app.dalremex.sapp.ui.components.PinKeyboard
import app.dalremex.sapp.ui.components.SappConfirmDialog
import app.dalremex.sapp.ui.components.SappPrimaryButton
import app.dalremex.sapp.ui.components.SappSecondaryButton
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.util.CallActions
import app.dalremex.sapp.util.Perms

/**
 * Shared by both screens' permission gates.
 */
private const val CALL_EXPLANATION =
    "Pour appeler vos proches directement, Sapp a besoin de votre accord."

@Composable
fun CallScreen(onDial: () -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    val vm: CallViewModel = viewModel()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val context: Context = LocalContext.current

    val scope = rememberCoroutineScope()
    // Only the id is saved, so a pending confirmation survives rotation without storing the
    // contact itself.
    var confirmId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Favori en attente de confirmation d'appel, s'il y en a un.
    val entity = favorites.firstOrNull { it.id == confirmId }
    // While a confirmation is pending, system back closes the dialog instead of leaving the
    // screen. Otherwise back falls through to the normal navigation.
    BackHandler(enabled = confirmId != null) { confirmId = null }
    // The scaffold's back button follows the same rule as the system back key.
    val backAction = {
        if (confirmId != null) confirmId = null else onBack()
    }

    SectionScaffold(title = "Appeler", emoji = "📞", onBack = backAction, onHome = onHome) {
        PermissionGate(Perms.call, Perms::hasAll, "📞", CALL_EXPLANATION) {
            if (favorites.isEmpty()) {
                EmptyState(
                    emoji = "👨‍👩‍👧",
                    text = "Aucun proche pour le moment.",
                    cta = "Ajouter",
                    onCta = onDial,
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keying by id keeps each tile's state tied to its contact when the list
                    // changes or reorders.
                    items(favorites, key = { it.id }) { contact ->
                        FavoriteTile(contact) {
                            // A tap only marks the contact as pending. The call is placed only
                            // from the confirm button.
                            confirmId = contact.id
                        }
                    }
                }
            }

            // The dialog is declared inside the permission gate, so it only shows where the gate
            // shows its content.
            if (entity != null) {
                SappConfirmDialog(
                    emoji = "❓",
                    title = "Appeler ${entity.name} ?",
                    text = "Vous allez lancer l'appel vous-même.",
                    confirmLabel = "Appeler ${entity.name}",
                    cancelLabel = "Annuler",
                    onConfirm = {
                        scope.launch { vm.call(context, entity.phone) }
                        confirmId = null
                        onDial()
                    },
                    onCancel = { confirmId = null },
                )
            }
        }
    }
}

/** Tuile favori géante, spécialisée contact. */
@Composable
private fun FavoriteTile(entity: ContactEntity, onClick: () -> Unit) {
    val handler = rememberSappClick(onClick)
    val shape = RoundedCornerShape(24.dp)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 130.dp)
            .clip(shape)
            .background(SappColors.call)
            .sappClickable(
                contentDescription = "Appeler ${entity.name}",
                handler = handler,
            )
            .padding(16.dp),
    ) {
        Avatar(
            name = entity.name,
            photoPath = entity.photoPath,
            size = 96.dp,
            modifier = Modifier.border(3.dp, Color.White, CircleShape),
        )
        Spacer(Modifier.width(18.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FitText(
                text = entity.name,
                modifier = Modifier.fillMaxWidth(),
                maxSize = 36.sp,
                minSize = 20.sp,
                color = Color.White,
            )
            // Blank or whitespace-only relations are omitted, leaving the name alone in the tile.
            if (entity.relation.isNotBlank()) {
                FitText(
                    text = entity.relation,
                    modifier = Modifier.fillMaxWidth(),
                    maxSize = 24.sp,
                    minSize = 18.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
fun DialScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val context: Context = LocalContext.current
    var number by rememberSaveable { mutableStateOf("") }
    // Unlike the number, this flag uses plain remember, so an open confirmation is dropped on a
    // configuration change while the typed number is kept.
    var confirm by remember { mutableStateOf(false) }
    BackHandler(enabled = confirm) { confirm = false }
    val backAction = {
        if (confirm) confirm = false else onBack()
    }

    SectionScaffold(
        title = "Composer un numéro",
        emoji = "🔢",
        onBack = backAction,
        onHome = onHome,
    ) {
        PermissionGate(Perms.call, Perms::hasAll, "📞", CALL_EXPLANATION) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 16.dp),
            ) {
                // Zone d'affichage : le DERNIER chiffre reste visible.
                val shape = RoundedCornerShape(24.dp)
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 96.dp)
                        .clip(shape)
                        .background(Color.White)
                        .border(2.dp, SappColors.call, shape)
                        .padding(horizontal = 16.dp),
                ) {
                    Text(
                        text = if (number.isEmpty()) "Saisissez le numéro" else number,
                        fontSize = if (number.isEmpty()) 24.sp else 40.sp,
                        color = if (number.isEmpty()) Color.Black.copy(alpha = 0.45f)
                                else Color.Black,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        textAlign = TextAlign.End,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Disabled while the field is empty, so the confirmation never opens with an empty
                // number.
                SappPrimaryButton(text = "Appeler", enabled = number.isNotEmpty()) { confirm = true }
                PinKeyboard(
                    onDigit = { number += it },
                    onBackspace = { if (number.isNotEmpty()) number = number.dropLast(1) },
                )
                SappSecondaryButton(
                    text = "Effacer",
                    emoji = "⌫",
                    enabled = number.isNotEmpty(),
                ) { number = "" }
            }

            if (confirm) {
                SappConfirmDialog(
                    emoji = "❓",
                    title = "Appeler le $number ?",
                    text = "Vous allez lancer l'appel vous-même.",
                    confirmLabel = "Appeler",
                    cancelLabel = "Annuler",
                    onConfirm = {
                        CallActions.call(context, number)
                        confirm = false
                    },
                    onCancel = { confirm = false },
                )
            }
        }
    }
}
