package app.dalremex.sapp.service

/** An engine to choose: package name and shown label. */
data class EngineChoice(val packageName: String, val label: String)
