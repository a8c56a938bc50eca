/*
 * Provides the app's tap handling and its large buttons. rememberSappClick turns a handler into a
 * callback that first asks TapGuard.allow with a debounce delay, then plays Haptics.tap and
 * finally runs the latest handler. sappClickable attaches such a callback with a button role and
 * one accessibility description. BigButton combines both around a rounded, coloured box holding an
 * emoji and a fitted label. SappBottomBar lays out two BigButtons of equal width for back and
 * home.
 */
package app.dalremex.sapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalremex.sapp.ui.theme.SappColors
import app.dalremex.sapp.ui.theme.SappDimens
import app.dalremex.sapp.util.Haptics
import app.dalremex.sapp.util.TapGuard

/**
 * Retourne un callback déjà debouncé avec son retour haptique partagé.
 *
 * L'instance retenue appelle toujours la dernière version de `onClick`
 * (via `rememberUpdatedState`).
 */
@Composable
fun rememberSappClick(onClick: () -> Unit): () -> Unit =
    rememberSappClick(debounceMs = 250L, onClick = onClick)

/**
 * The lambda is remembered with context and debounceMs as keys, so it keeps its identity across
 * recompositions and is rebuilt only when one of those changes; a new onClick alone does not
 * rebuild it.
 */
@Composable
fun rememberSappClick(debounceMs: Long, onClick: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // Holding onClick in state lets the remembered lambda read the newest handler at tap time, not
    // the one captured when the lambda was first built.
    val currentOnClick = rememberUpdatedState(onClick)
    return remember(context, debounceMs) {
        {
            // When the guard refuses, the tap is dropped entirely, with no haptic feedback and no
            // handler call. The single-argument overload passes a delay of 250 ms here.
            if (TapGuard.allow(debounceMs)) {
                Haptics.tap(context)
                currentOnClick.value()
            }
        }
    }
}

/** Rend l'élément cliquable avec le rôle bouton et une description accessible fusionnée. */
fun Modifier.sappClickable(
    description: String,
    onClick: () -> Unit,
): Modifier = this.clickable(
    role = Role.Button,
    onClick = onClick,
).semantics(mergeDescendants = true) {
    // Descendant semantics, such as the label text, are merged into this node, so accessibility
    // services present the whole button as one element carrying this description.
    contentDescription = description
}

/**
 * Bouton SAPP.
 *
 * - Gros libellé.
 * - Emoji à gauche du libellé.
 * - Couleur pleine, bordure optionnelle.
 */
@Composable
fun BigButton(
    text: String,
    icon: String,
    containerColor: Color,
    modifier: Modifier = Modifier,
    contentDescription: String = text,
    textColor: Color = Color.White,
    borderColor: Color? = null,
    fontSize: TextUnit = 28.sp,
    emojiSize: TextUnit = 30.sp,
    debounceMs: Long = 250L,
    onClick: () -> Unit,
) {
    val onClickDebounced = rememberSappClick(debounceMs, onClick)
    val shape = RoundedCornerShape(SappDimens.cornerRadius)

    // Order matters here. Clip comes before background and border so both follow the rounded
    // shape, and padding comes after sappClickable so the padded area still receives taps.
    // heightIn keeps the box at least SappDimens.touchTarget tall.
    Box(
        modifier = modifier
            .heightIn(min = SappDimens.touchTarget)
            .clip(shape)
            .background(containerColor)
            .then(
                if (borderColor != null) Modifier.border(3.dp, borderColor, shape)
                else Modifier,
            )
            .sappClickable(contentDescription, onClickDebounced)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Emoji(icon, fontSize = emojiSize)
            Spacer(Modifier.width(10.dp))
            // poids sans remplissage → le libellé occupe au plus la place
            // restante de la ligne.
            FitText(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                maxSize = fontSize,
                color = textColor,
            )
        }
    }
}

/** Barre d'actions fixe en bas : Retour et Accueil. */
@Composable
fun SappBottomBar(
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SappDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(SappDimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons get weight 1f, so they split the row width equally, and the same fixed
        // height so they line up. Each passes its own handler, which BigButton debounces.
        BigButton(
            text = "Retour",
            icon = "◀️",
            containerColor = SappColors.neutral,
            modifier = Modifier.weight(1f).height(SappDimens.bottomButton),
            contentDescription = "Retour à l'écran précédent",
            fontSize = 26.sp,
            emojiSize = 24.sp,
            onClick = onBack,
        )
        BigButton(
            text = "Accueil",
            icon = "🏠",
            containerColor = SappColors.neutral,
            modifier = Modifier.weight(1f).height(SappDimens.bottomButton),
            contentDescription = "Retour à l'accueil",
            fontSize = 26.sp,
            emojiSize = 24.sp,
            onClick = onHome,
        )
    }
}
