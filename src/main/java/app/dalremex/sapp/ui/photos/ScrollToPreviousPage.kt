/*
 * Animates the pager one page back from whichever page is current when called.
 */
package app.dalremex.sapp.ui.photos

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
