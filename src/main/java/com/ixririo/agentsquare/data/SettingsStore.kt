/*
 * Keeps API connection settings, plus a separate catalog base URL, in encrypted shared
 * preferences, where key names are encrypted with AES-SIV and values with AES-GCM under a master
 * key. load rebuilds ApiSettings from storage and, as a side effect, may write a cleaned model
 * name back. loadTheme and hasApiKey each run a full load. save trims the text fields before
 * writing them. Every write uses apply, so it reaches disk asynchronously.
 */
package com.ixririo.agentsquare.data

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.ixririo.agentsquare.ui.theme.ChatTheme

class SettingsStore(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "agent_square_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun load(): ApiSettings {
        val rawModel = prefs.getString(KEY_MODEL, null)
        val migratedModel = migrateModel(rawModel)
        // For example, a missing model becomes DEFAULT_MODEL and a stored " m " becomes "m".
        // Either change is written back, so later reads get the cleaned value.
        if (rawModel != migratedModel) {
            prefs.edit().putString(KEY_MODEL, migratedModel).apply()
        }
        val effort = ApiSettings.migrateReasoningEffort(prefs.getString(KEY_REASONING, null))
        val theme = ApiSettings.migrateTheme(prefs.getString(KEY_THEME, null))
        return ApiSettings(
            baseUrl = prefs.getString(KEY_BASE, "") ?: "",
            apiKey = prefs.getString(KEY_KEY, "") ?: "",
            model = migratedModel,
            reasoningEffort = effort,
            theme = theme,
        )
    }

    /**
     * Goes through a full load, including its possible model write, then maps the stored theme
     * through ChatTheme.migrate.
     */
    fun loadTheme(): ChatTheme = ChatTheme.migrate(load().theme)

    fun save(settings: ApiSettings) {
        prefs.edit()
            .putString(KEY_BASE, settings.baseUrl.trim())
            .putString(KEY_KEY, settings.apiKey.trim())
            .putString(KEY_MODEL, settings.model.trim())
            .putString(KEY_REASONING, ApiSettings.migrateReasoningEffort(settings.reasoningEffort))
            .putString(KEY_THEME, ApiSettings.migrateTheme(settings.theme))
            .apply()
    }

    /**
     * The catalog URL lives outside ApiSettings and is trimmed both when it is saved and when it
     * is read.
     */
    fun loadCatalogBaseUrl(): String =
        prefs.getString(KEY_CATALOG, "")?.trim() ?: ""

    fun saveCatalogBaseUrl(url: String) {
        prefs.edit()
            .putString(KEY_CATALOG, url.trim())
            .apply()
    }

    fun hasApiKey(): Boolean = load().apiKey.isNotBlank()

    companion object {
        private const val KEY_BASE = "base_url"
        private const val KEY_KEY = "api_key"
        private const val KEY_MODEL = "model"
        private const val KEY_REASONING = "reasoning_effort"
        private const val KEY_THEME = "chat_theme"
        private const val KEY_CATALOG = "catalog_base_url"

        const val DEFAULT_MODEL = "glm-5.3-flash"

        // Trims the saved name and falls back to DEFAULT_MODEL when the result is empty, so null,
        // blank and whitespace-only values all map to the default.
        fun migrateModel(saved: String?): String =
            saved?.trim().orEmpty().ifEmpty { DEFAULT_MODEL }
    }
}
