/*
 * Suspending wrapper that runs the view model's load in the caller's coroutine.
 */
package app.dalremex.sapp.ui.photos

internal suspend fun loadPhotos(vm: PhotosViewModel) {
    vm.load()
}
