/*
 * Keeps a login token and remembered login details in a Preferences DataStore named "session", and
 * exposes each as a Flow that emits again whenever the stored preferences change. Writes are
 * suspend edit calls, and readers just collect the flows. The only link between the two keys is
 * the remember flag, which decides whether a password is kept.
 */
package com.ralletia.jawpressureble.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for this file name, so every SessionManager built from any
 * Context reads and writes the same store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Stores session data. The JWT token is stored as plain text.
 */
class SessionManager(private val context: Context) {

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("jwt_token")
        private val KEY_EMAIL = stringPreferencesKey("saved_email")
        private val KEY_PASSWORD = stringPreferencesKey("saved_password")
        private val KEY_REMEMBER_PASSWORD = booleanPreferencesKey("remember_password")
    }

    val tokenFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_TOKEN]
    }

    val credentialsFlow: Flow<SavedCredentials?> = context.dataStore.data.map { prefs ->
        val email = prefs[KEY_EMAIL]
        val password = prefs[KEY_PASSWORD]
        val rememberPassword = prefs[KEY_REMEMBER_PASSWORD] ?: false

        // Credentials are null only when both fields are blank; a saved email "a@b" without a
        // password gives SavedCredentials("a@b", "", false).
        if (email.isNullOrBlank() && password.isNullOrBlank()) {
            null
        } else {
            SavedCredentials(
                email = email.orEmpty(),
                password = password.orEmpty(),
                rememberPassword = rememberPassword
            )
        }
    }

    suspend fun saveToken(token: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
        }
    }

    suspend fun saveCredentials(
        email: String,
        password: String,
        rememberPassword: Boolean
    ) {
        context.dataStore.edit { prefs ->
            prefs[KEY_EMAIL] = email
            prefs[KEY_REMEMBER_PASSWORD] = rememberPassword
            // Both changes happen in one edit, so turning the remember flag off also deletes a
            // password saved earlier.
            if (rememberPassword) {
                prefs[KEY_PASSWORD] = password
            } else {
                prefs.remove(KEY_PASSWORD)
            }
        }
    }

    // Only the token is removed here; the saved email and remember flag stay in place.
    suspend fun clearToken() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
        }
    }
}
