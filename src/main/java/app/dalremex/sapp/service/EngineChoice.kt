package app.dalremex.sapp.service

/** Motor elegible: nombre de paquete y etiqueta visible. */
data class EngineChoice(val packageName: String, val label: String)
