/*
 * Immutable UI state for the Photos screen: loading flag, selected tab, both albums, the open
 * viewer index and slideshow mode.
 */
package app.dalremex.sapp.ui.photos

import app.dalremex.sapp.data.repository.PhotoItem

data class PhotosState(
    val loading: Boolean = true,
    val tab: PhotoTab = PhotoTab.MINE,
    val mine: List<PhotoItem> = emptyList(),
    val received: List<PhotoItem> = emptyList(),
    val viewerIndex: Int? = null,
    val slideshow: Boolean = false,
) {
    /**
     * Recomputed on each read; any tab other than MINE shows the received list.
     */
    val current: List<PhotoItem> get() = if (tab == PhotoTab.MINE) mine else received
}
