package app.dalremex.sapp.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Le store de préférences local de sapp.
 */
val Context.sappDataStore: DataStore<Preferences> by preferencesDataStore(name = "sapp_settings")
