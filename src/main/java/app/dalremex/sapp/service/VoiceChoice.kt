package app.dalremex.sapp.service

/** A selectable TTS voice for the settings picker: its [name] and the [label] shown to the user. */
data class VoiceChoice(val name: String, val label: String)
