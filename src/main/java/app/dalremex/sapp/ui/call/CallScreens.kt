/*
 * Builds the two call screens: a list of favorite contacts and a number keypad, each inside a
 * titled scaffold and behind a call-permission gate that shows a shared explanation. Both screens
 * hold a pending-confirmation state. While it is set, the system back gesture and the scaffold's
 * back button only clear it, so the first back cancels the confirmation and the next one leaves
 * the screen. The favorites come from CallViewModel as lifecycle-aware state, and the pending
 * favorite is found again by its id. The file also provides a large contact tile and a reusable
 * empty-list item.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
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
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.PermissionGate
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.service.CallActions
import app.dalremex.sapp.util.Perms

/**
 * Both permission gates get this one text, so the two screens ask for the permission with the same
 * words.
 */
private const val CALL_EXPLANATION =
    "Pour appeler vos proches directement, Sapp a besoin de votre accord."

@Composable
fun CallScreen(onDial: () -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    val vm: CallViewModel = viewModel()
    // The State object is kept alongside the delegated value because the content builder receives
    // favoritesState itself.
    val favoritesState = vm.favorites.collectAsStateWithLifecycle()
    val favorites by favoritesState
    val context: Context = LocalContext.current

    val scope = rememberCoroutineScope()
    // Only the id is saved, not the contact, so a pending call survives configuration changes;
    // null means no call is waiting for confirmation. If that id is no longer in the list,
    // firstOrNull makes entity null even though confirmId stays set.
    val confirmIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var confirmId by confirmIdState
    // Favori en attente de confirmation d'appel, s'il y en a un.
    val entity = favorites.firstOrNull { it.id == confirmId }
    // The handler is enabled only while a call is pending; when it is disabled, system back goes
    // to the outer handlers as usual.
    BackHandler(enabled = confirmId != null) { confirmId = null }
    // The scaffold's back arrow follows the same rule as the system back gesture, so both cancel a
    // pending confirmation before they leave.
    val backAction = {
        if (confirmId != null) confirmId = null else onBack()
    }

    SectionScaffold(title = "Appeler", emoji = "📞", onBack = backAction, onHome = onHome) {
        PermissionGate(Perms.call, CallPermissionCheck(Perms), "📞", CALL_EXPLANATION) {
            // Favorites list with the dial header, or the confirm panel while a call is pending.
            CallScreenConfirmContent(entity, vm, confirmIdState, context, onDial, favoritesState, scope)()
        }
    }
}

/** Tuile favori géante, spécialisée contact. */
@Composable
internal fun FavoriteTile(entity: ContactEntity, onClick: () -> Unit) {
    val handler = rememberSappClick(onClick)
    val shape = RoundedCornerShape(24.dp)
    // The modifier order matters: clip comes before background so the colour follows the 24dp
    // rounded corners, and padding comes after sappClickable so the padded edge is still part of
    // the tap area.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 130.dp)
            .clip(shape)
            .background(SappColors.call)
            .sappClickable(
                description = "Appeler ${entity.name}",
                onClick = handler,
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
        // weight(1f) gives the text column whatever width remains after the 96dp avatar and the
        // 18dp spacer, and the FitText calls fill that width.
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
            // A relation that is empty or only whitespace draws no second line, so the tile shows
            // the name alone.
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
    // The typed number is saveable but the confirm flag uses plain remember. After a configuration
    // change the digits stay, while any open confirmation closes and has to be asked for again.
    val numberState = rememberSaveable { mutableStateOf("") }
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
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
        PermissionGate(Perms.call, CallPermissionCheck(Perms), "📞", CALL_EXPLANATION) {
            // Spaced display, keypad, erase and the confirmation before the call.
            DialScreenContent(context, numberState, confirmState)
        }
    }
}

/**
 * This is a LazyListScope extension lambda, so callers can pass it wherever list content is built;
 * it adds a single item with the no-contacts message.
 */
internal val EmptyContactsContent: LazyListScope.() -> Unit = {
    item {
        Text(
            "Aucun contact pour l'instant. Demandez à un proche de les ajouter dans les Réglages.",
            modifier = Modifier.padding(top = 24.dp),
            color = SappColors.onBackground,
            fontSize = 24.sp,
            lineHeight = 32.sp,
        )
    }
}
