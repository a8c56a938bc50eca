/*
 * Provides single-line text composables: FitText measures its text off-screen at falling font
 * sizes and draws it at the first size whose width fits the incoming width constraint. Emoji draws
 * a glyph with accessibility semantics cleared. The sizing search runs inside a remember keyed on
 * text, width, bounds, sizes and style, so it repeats only when one of those changes.
 */
package app.dalremex.sapp.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text that shrinks to fit the available width instead of wrapping — single line,
 * stepping the font size down by 1 sp from [maxSize] until it fits or reaches [minSize].
 */
@Composable
fun FitText(
    text: String,
    modifier: Modifier = Modifier,
    maxSize: TextUnit = 28.sp,
    minSize: TextUnit = 14.sp,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight = FontWeight.Bold,
    textAlign: TextAlign = TextAlign.Start,
) {
    val measurer = rememberTextMeasurer()
    // Measuring and drawing share this merged style, so the width measured is the width drawn.
    val baseStyle = LocalTextStyle.current.merge(
        TextStyle(color = color, fontWeight = fontWeight, textAlign = textAlign)
    )
    BoxWithConstraints(modifier) {
        val maxWidthPx = constraints.maxWidth
        // When width is unbounded, as in a horizontal scroll, nothing is measured and maxSize is
        // used as is.
        val widthBounded = constraints.hasBoundedWidth
        val resolved: TextUnit = remember(
            text, maxWidthPx, widthBounded, maxSize, minSize, baseStyle
        ) {
            var size = maxSize
            if (widthBounded) {
                var sizeSp = size.value
                // With the defaults, if 28 sp is too wide but 27 sp fits, the result is 27 sp. If
                // nothing above 14 sp fits, the loop stops at 14 sp without measuring it.
                while (sizeSp > minSize.value) {
                    val w = measurer.measure(
                        text = text,
                        style = baseStyle.copy(fontSize = sizeSp.sp),
                        maxLines = 1,
                        softWrap = false,
                    ).size.width
                    if (w <= maxWidthPx) break
                    sizeSp -= 1f
                }
                size = sizeSp.sp
            }
            size
        }
        // Clip overflow covers text that is still too wide at the final size.
        Text(
            text = text,
            style = baseStyle.copy(
                fontSize = resolved,
                lineHeight = resolved * 1.2f,
            ),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Emoji drawn like a [Text] but hidden from accessibility services.
 */
@Composable
fun Emoji(icon: String, fontSize: TextUnit, modifier: Modifier = Modifier) = Text(
    text = icon,
    modifier = modifier.clearAndSetSemantics { },
    fontSize = fontSize,
    lineHeight = fontSize * 1.15f,
)
