/*
 * Models a voice's install state as one of four cases, with download progress as a percent.
 */
package app.dalremex.sapp.service

sealed interface SappVoiceStatus {
    data object NotInstalled : SappVoiceStatus
    data class Downloading(val percent: Int) : SappVoiceStatus
    data object Installed : SappVoiceStatus
    data object Failed : SappVoiceStatus
}
