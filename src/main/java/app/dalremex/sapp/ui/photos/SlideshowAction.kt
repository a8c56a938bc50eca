/*
 * Returns a no-argument callback that starts the view model's slideshow whenever it is invoked.
 */
package app.dalremex.sapp.ui.photos

internal fun slideshowAction(vm: PhotosViewModel): () -> Unit = { vm.startSlideshow() }
