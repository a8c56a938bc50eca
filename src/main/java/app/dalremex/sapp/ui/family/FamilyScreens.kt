/*
 * Screens for the family and settings section: a menu, the favourite contacts list, a contact
 * editor, quick replies, ringtone and voice settings, and a permissions checklist. Each data
 * screen gets a FamilyViewModel through viewModel(), collects its flows with lifecycle awareness,
 * and hands State objects to separate content builders inside a SectionScaffold and a ScrollPanel.
 * Delete confirmations are held in local state and replace the list while they are shown. Both
 * BackHandler and the scaffold's onBack close an open confirmation before they leave the screen.
 * The permissions screen rebuilds its rows from a counter that is bumped on resume and after each
 * system dialog returns.
 */
package app.dalremex.sapp.ui.family

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalremex.sapp.SappApp
import app.dalremex.sapp.data.db.ContactEntity
import app.dalremex.sapp.data.db.QuickReplyEntity
import app.dalremex.sapp.ui.components.Avatar
import app.dalremex.sapp.ui.components.BigButton
import app.dalremex.sapp.ui.components.ConfirmPanel
import app.dalremex.sapp.ui.components.FitText
import app.dalremex.sapp.ui.components.SectionScaffold
import app.dalremex.sapp.ui.components.rememberSappClick
import app.dalremex.sapp.ui.components.sappClickable
import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Perms
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Gestion des contacts « familles » et des réglages.

// ---------------------------------------------------------------------------
// 1. Menu famille
// ---------------------------------------------------------------------------

@Composable
fun FamilyScreen(onNavigate: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    // The context is read here because FamilyScreenBody needs it. Its result is called with the
    // Column receiver (this), so the body's items land directly in the ScrollPanel column.
    val context = LocalContext.current
    SectionScaffold("Réglages", "⚙️", onBack = onBack, onHome = onHome) {
        ScrollPanel {
            FamilyScreenBody(onNavigate, context)(this)
        }
    }
}

@Composable
internal fun MenuButton(label: String, icon: String, onClick: () -> Unit) {
    // Every menu entry shares the family colour and a fixed height of 96dp, so the buttons line up
    // regardless of label length.
    BigButton(
        label,
        icon,
        SappColors.family,
        Modifier
            .fillMaxWidth()
            .height(96.dp),
        onClick = onClick
    )
}

// ---------------------------------------------------------------------------
// 2. Favoris
// ---------------------------------------------------------------------------

@Composable
fun FavoritesScreen(
    onEdit: (Long) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    val vm: FamilyViewModel = viewModel()
    // Passed on as a State rather than its value, so the list is read inside
    // FavoritesScreenContent.
    val favs = vm.favorites.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the import error message, or null when there is none; importFavorite writes it and the
    // content reads it.
    val error = remember { mutableStateOf<String?>(null) }

    // Only a result that carries a data URI is handled; a cancelled pick gives result.data or its
    // data as null, and nothing happens.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.data?.data?.let { uri ->
            // On the main thread: the test host's composition dispatcher would otherwise resume
            // on the IO thread after the import, and navigation must run on the main thread.
            scope.launch(Dispatchers.Main) { importFavorite(vm, uri, onEdit, error) }
        }
    }

    SectionScaffold("Contacts favoris", "⭐", onBack = onBack, onHome = onHome) {
        ScrollPanel {
            FavoritesScreenContent(picker, favs, error, onEdit)(this)
        }
    }
}

@Composable
internal fun FavoriteRow(contact: ContactEntity, onClick: () -> Unit) {
    // The same click object goes to sappClickable, with the label "Modifier" plus the contact
    // name.
    val click = rememberSappClick(onClick)
    val shape = RoundedCornerShape(20.dp)
    // The row is at least 100dp tall. Clip comes before border and click so both follow the
    // rounded 20dp shape, and padding comes last so the whole row, padding included, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .clip(shape)
            .border(2.dp, SappColors.family, shape)
            .sappClickable("Modifier ${contact.name}", click)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(contact.name, contact.photoPath, 72.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width the 72dp avatar and the pencil leave,
        // which keeps the pencil pinned to the right edge.
        Column(Modifier.weight(1f)) {
            FitText(contact.name, Modifier.fillMaxWidth(), 28.sp, 18.sp, SappColors.onBackground)
            // The relation line is shown only when it is non-blank; the phone line is always
            // shown, even when empty.
            if (contact.relation.isNotBlank()) {
                Text(contact.relation, color = SappColors.secondary, fontSize = 20.sp)
            }
            Text(contact.phone, color = SappColors.secondary, fontSize = 20.sp)
            if (contact.isEmergency) {
                Text(
                    "🆘 Contact d'urgence",
                    color = SappColors.sos,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text("✏️", fontSize = 28.sp)
    }
}

// ---------------------------------------------------------------------------
// 3. Édition d'un contact — photo, relation, urgence, suppression
// ---------------------------------------------------------------------------

@Composable
fun ContactEditScreen(id: Long, onDone: () -> Unit, onHome: () -> Unit) {
    val vm: FamilyViewModel = viewModel()
    // remember(id) keeps one flow per id across recompositions and makes a new one only when id
    // changes. The initial value null sends the first frames to the loading branch below.
    val contact by remember(id) { vm.contact(id) }.collectAsStateWithLifecycle(null)
    val favorites = vm.favorites.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Copied into a local val so the null check smart-casts; a delegated property cannot be
    // smart-cast.
    val c = contact
    // Tant que la base n'a pas répondu.
    if (c == null) {
        // A bare scaffold is shown while loading, so the back and home buttons already work. The
        // early return means the draft states below are created only once a contact exists.
        SectionScaffold("Contact", "⭐", onBack = onDone, onHome = onHome) {
            ScrollPanel {
                Text("")
            }
        }
        return
    }

    // Brouillon saisi à la main, chargé depuis la base — puis à sauver.
    val name = rememberSaveable(c.id) { mutableStateOf(c.name) }
    // Keyed on c.id: later database emissions for the same contact do not overwrite what is being
    // typed, but a different id starts a fresh draft.
    val relation = rememberSaveable(c.id) { mutableStateOf(c.relation) }
    val phone = rememberSaveable(c.id) { mutableStateOf(c.phone) }
    val photoPath = rememberSaveable(c.id) { mutableStateOf(c.photoPath) }
    val emergency = rememberSaveable(c.id) { mutableStateOf(c.isEmergency) }
    // Plain remember, unlike the drafts, so an open confirmation is dropped on rotation or
    // recreation.
    val confirmDelete = remember { mutableStateOf(false) }

    // PickVisualMedia gives a null URI when the user cancels, and then nothing is imported.
    // importPhoto receives photoPath so it can update the draft path.
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch { importPhoto(vm, uri, photoPath) }
    }

    // Confirmation par-dessus : Ret arrière la referme au lieu de quitter.
    BackHandler(enabled = confirmDelete.value) { confirmDelete.value = false }

    // The title follows the typed draft name and falls back to "Contact" when it is blank. For
    // example, clearing the name field shows "Contact".
    SectionScaffold(
        title = if (name.value.isBlank()) "Contact" else name.value,
        emoji = "⭐",
        onBack = { if (confirmDelete.value) confirmDelete.value = false else onDone() },
        onHome = onHome
    ) {
        if (confirmDelete.value) {
            // The question uses the stored name c.name, not the draft. onYes calls onDone right
            // after vm.delete without waiting for the delete to finish.
            ConfirmPanel(
                question = "Retirer ${c.name} des favoris ?",
                onYes = { vm.delete(c); onDone() },
                onNo = { confirmDelete.value = false },
                detail = "Le contact reste dans le téléphone.",
                yesLabel = "OUI, retirer",
                yesIcon = "🗑️"
            )
        } else {
            ScrollPanel {
                // All drafts and the confirmDelete flag are passed as State objects so
                // ContactEditContent can both read and write them. Saving is therefore up to that
                // content.
                ContactEditContent(
                    nameState = name,
                    relationState = relation,
                    phoneState = phone,
                    emergencyState = emergency,
                    viewModel = vm,
                    contact = c,
                    photoPathState = photoPath,
                    onDone = onDone,
                    photoPicker = photoPicker,
                    favoritesState = favorites,
                    confirmDeleteState = confirmDelete
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Composants partagés
// ---------------------------------------------------------------------------

/** Champ saisi sur le téléphone : le clavier s'ouvre quand on le touche. */
@Composable
internal fun EditField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    // The field is controlled: the text only changes if the caller writes the new value back in
    // onChange. Callers can pass another keyboardType, for example a phone keypad, and singleLine
    // keeps Enter from adding lines.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = SappColors.onBackground, fontSize = 24.sp),
        label = { Text(label, fontSize = 18.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true
    )
}

/** Panneau défilant aux marges cohérentes avec le reste de Sapp. */
@Composable
private fun ScrollPanel(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the margins scroll with the content. Items are
    // spaced by SappDimens.gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(SappDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(SappDimens.gap),
        content = content
    )
}

@Composable
internal fun Body(text: String) {
    // Shared body text style: 22sp with 30sp line height in the foreground colour.
    Text(text, color = SappColors.onBackground, fontSize = 22.sp, lineHeight = 30.sp)
}

// ---------------------------------------------------------------------------
// 4. Réponses rapides
// ---------------------------------------------------------------------------

@Composable
fun RepliesScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: FamilyViewModel = viewModel()
    // Passed as State to the content builder, which reads the list there.
    val replies = vm.replies.collectAsStateWithLifecycle()
    // Saisie mémorisée : survit à une rotation et à la mise en arrière-plan.
    val newText = rememberSaveable { mutableStateOf("") }
    // Réponse en attente de confirmation avant effacement.
    val toDelete = remember { mutableStateOf<QuickReplyEntity?>(null) }

    // Confirmation par-dessus : Ret arrière la referme au lieu de quitter.
    BackHandler(enabled = toDelete.value != null) { toDelete.value = null }

    // The scaffold's back arrow behaves like the system back: it first cancels a pending deletion,
    // and only leaves when none is pending.
    SectionScaffold("Réponses rapides", "💬", onBack = { if (toDelete.value != null) toDelete.value = null else onBack() }, onHome = onHome) {
        // Copied to a local val so the smart cast to non-null holds inside the branch.
        val reply = toDelete.value
        if (reply != null) {
            // The reply text is quoted in the detail so the user sees which reply will go. onYes
            // deletes and clears the pending state, which brings back the list.
            ConfirmPanel(
                question = "Retirer cette réponse ?",
                onYes = { vm.deleteReply(reply); toDelete.value = null },
                onNo = { toDelete.value = null },
                detail = "« ${reply.text} »",
                yesLabel = "OUI, retirer",
                yesIcon = "🗑️"
            )
        } else {
            ScrollPanel {
                // The list, the new-reply input and the delete request are all built by
                // RepliesScreenColumnContent. It gets newText and toDelete as State objects so it
                // can edit the draft and open the confirmation.
                with(RepliesScreenColumnContent(newText, vm, replies, toDelete)) { invoke() }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 5. Sonnerie et voix
// ---------------------------------------------------------------------------

@Composable
fun VoiceScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val vm: FamilyViewModel = viewModel()
    // settings may be null until the view model emits a value. Until then the scaffold shows no
    // body.
    val settings by vm.settings.collectAsStateWithLifecycle()

    SectionScaffold("Sonnerie et voix", "🔔", onBack = onBack, onHome = onHome) {
        settings?.let { s ->
            ScrollPanel {
                // VoiceScreenContent receives the current settings snapshot s and the view model,
                // and it draws the screen through Content().
                with(VoiceScreenContent(s, vm)) { Content() }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 6. Autorisations
// ---------------------------------------------------------------------------

@Composable
fun PermissionsScreen(onBack: () -> Unit, onHome: () -> Unit) {
    val context = LocalContext.current
    // Incrémenté à chaque retour au premier plan et après chaque demande : tous
    // les droits sont alors relus et réaffichés à leur état réel.
    var refresh by remember { mutableIntStateOf(0) }
    // Les permissions déjà demandées.
    val asked = rememberSaveable { mutableStateOf(setOf<String>()) }
    // Returning from system settings pages opened by the special actions brings no result
    // callback, so this resume bump is what rereads their state.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }

    // The grant result itself is ignored; bumping refresh makes every row re-query its actual
    // state.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh++ }
    // Rôle « filtre d'appels » : pas une permission, un rôle système accordé
    // par une fenêtre système.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refresh++ }
    // container supplies callFilter, which is needed for the call-screening row.
    val container = (context.applicationContext as SappApp).container

    // remember(refresh) runs each grant check once per counter value instead of on every
    // recomposition. Statuses stay as they were read until the next bump.
    val rows = remember(refresh) {
        buildList {
            // Each row takes a title, an explanation, the granted flag read now, and either the
            // permissions to request or a special action.
            add(
                PermissionRow(
                    "Appels",
                    "Pour que l'appel parte dès que la personne touche OUI.",
                    Perms.callGranted(context), listOf(Manifest.permission.CALL_PHONE)
                )
            )
            add(
                PermissionRow(
                    "Messages SMS",
                    "Pour recevoir, lire et envoyer des SMS.",
                    Perms.smsGranted(context), Perms.sms
                )
            )
            add(
                PermissionRow(
                    "Contacts",
                    "Pour afficher le nom de la personne qui écrit.",
                    Perms.contactsGranted(context), listOf(Manifest.permission.READ_CONTACTS)
                )
            )
            // Notifications : seulement s'il y a des permissions à demander.
            if (Perms.notifications.isNotEmpty()) {
                // Perms.notifications decides whether this row appears; when it is empty there is
                // nothing to request, so the row is left out.
                add(
                    PermissionRow(
                        "Sonnerie des messages",
                        "Pour que le téléphone sonne quand un message arrive.",
                        Perms.notificationsGranted(context), Perms.notifications
                    )
                )
            }
            add(
                PermissionRow(
                    "Photos",
                    "Pour montrer les photos du téléphone.",
                    Perms.photosGranted(context), Perms.photos
                )
            )
            add(
                PermissionRow(
                    "Position",
                    "Pour envoyer la position au contact d'urgence (bouton À l'aide).",
                    Perms.locationGranted(context), Perms.location
                )
            )
            // Filtre d'appels : rôle disponible à partir d'Android 10.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Call screening is a role, so the granted flag comes from
                // callFilter.hasScreeningRole() and not from a permission check.
                add(
                    PermissionRow(
                        "Filtrer les appels",
                        "Pour que les numéros inconnus ne sonnent pas (voir Protection anti-arnaque).",
                        container.callFilter.hasScreeningRole(),
                        special = {
                            context.getSystemService(android.app.role.RoleManager::class.java)?.let { rm ->
                                val role = android.app.role.RoleManager.ROLE_CALL_SCREENING
                                // If RoleManager is missing or the role is not available, tapping
                                // does nothing and the row keeps its state.
                                if (rm.isRoleAvailable(role)) {
                                    // The role dialog's result comes back through roleLauncher,
                                    // which bumps refresh.
                                    roleLauncher.launch(rm.createRequestRoleIntent(role))
                                }
                            }
                        }
                    )
                )
            }
            // This row opens the notification listener settings, where the user enables the app by
            // hand. Its status updates on resume.
            add(
                PermissionRow(
                    "Messages WhatsApp",
                    "Dans la liste qui s'ouvre, activez « Sapp ».",
                    Perms.listenerEnabled(context),
                    special = { Perms.openListenerSettings(context) }
                )
            )
            // Opens the battery optimisation settings; the flag is reread on the next resume.
            add(
                PermissionRow(
                    "Batterie",
                    "Pour que le téléphone n'endorme pas Sapp.",
                    Perms.ignoringBatteryOptimizations(context),
                    special = { Perms.openBatterySettings(context) }
                )
            )
            // Opens the default home app settings; isDefaultHome is reread on the next resume.
            add(
                PermissionRow(
                    "Écran d'accueil",
                    "Choisissez « Sapp » comme appli d'accueil.",
                    Perms.isDefaultHome(context),
                    special = { Perms.openHomeSettings(context) }
                )
            )
        }
    }

    // The rows list, the launcher and the asked set are handed to PermissionsScreenColumnContent,
    // which draws the checklist and starts the requests.
    SectionScaffold("Autorisations", "✅", onBack = onBack, onHome = onHome) {
        ScrollPanel {
            // asked is kept across recreation and updated only by the panel.
            with(PermissionsScreenColumnContent(launcher, rows, context, asked)) { invoke() }
        }
    }
}
