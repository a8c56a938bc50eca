/*
 * Click callback that passes its captured index to the view model's open call.
 */
package app.dalremex.sapp.ui.photos

internal class OpenPhotoClick(
    private val vm: PhotosViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        vm.open(index)
    }
}
