/*
 * Edits the model, theme and catalog settings as local Compose state seeded once from
 * SettingsStore. Nothing is written while typing: the Save button stores ApiSettings and the
 * catalog URL in two separate calls, applies the chosen theme through onThemeChange and shows a
 * snackbar. Leaving through the back button without saving drops the edits.
 */
package com.ixririo.agentsquare.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixririo.agentsquare.data.ApiSettings
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.ui.theme.ChatTheme
import kotlinx.coroutines.launch

/**
 * Model settings (base URL, API key, model, reasoning effort), theme and catalog URL, opened with what was
 * saved. Saving writes them through [SettingsStore] and applies the theme at once through [onThemeChange].
 */
@Composable
fun SettingsScreen(onThemeChange: (ChatTheme) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Remembered without keys, so the store is created and read once while the screen stays
    // composed. Later recompositions keep the user's edits.
    val store = remember { SettingsStore(context) }
    val saved = remember { store.load() }
    // Each field has its own state, and the Save button assembles ApiSettings from all five of
    // them.
    var baseUrl by remember { mutableStateOf(saved.baseUrl) }
    var apiKey by remember { mutableStateOf(saved.apiKey) }
    var model by remember { mutableStateOf(saved.model) }
    var effort by remember { mutableStateOf(saved.reasoningEffort) }
    var theme by remember { mutableStateOf(saved.theme) }
    // The catalog URL is loaded and saved apart from ApiSettings.
    var catalogUrl by remember { mutableStateOf(store.loadCatalogBaseUrl()) }
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends and onClick cannot, so the snackbar runs in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { IconButton(onClick = onBack) { Text("返回") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingField("Base URL", baseUrl) { baseUrl = it }
            // The transformation only masks what is displayed. The key is kept and saved exactly
            // as typed.
            SettingField("API Key", apiKey, PasswordVisualTransformation()) { apiKey = it }
            SettingField("模型", model) { model = it }
            Text("思考强度", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each option is an (id, label) pair. Only the chip whose id equals effort is
                // selected, so clicking one deselects the previous.
                ApiSettings.REASONING_OPTIONS.forEach { (id, label) ->
                    FilterChip(
                        selected = effort == id,
                        onClick = { effort = id },
                        label = { Text(label) },
                        // The theme's selected chip colour is close to its background: the check tells them apart.
                        leadingIcon = if (effort == id) { { Icon(Icons.Filled.Check, contentDescription = null) } } else null,
                    )
                }
            }
            Text("主题", style = MaterialTheme.typography.titleSmall)
            // The whole row is the click target, and RadioButton gets onClick = null so a tap is
            // handled once, by the row.
            ApiSettings.THEME_OPTIONS.forEach { (id, label) ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = theme == id, onClick = { theme = id }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = theme == id, onClick = null)
                    // The hint comes from the ChatTheme that migrate returns for this id, the same
                    // mapping used when saving.
                    Text("$label · ${ChatTheme.migrate(id).hint}")
                }
            }
            SettingField("Catalog URL", catalogUrl) { catalogUrl = it }
            // Values are saved as typed, untrimmed. ChatApiClient trims the base URL, key and
            // model when it uses them. The theme is applied only after both saves.
            Button(
                onClick = {
                    store.save(ApiSettings(baseUrl, apiKey, model, effort, theme))
                    store.saveCatalogBaseUrl(catalogUrl)
                    onThemeChange(ChatTheme.migrate(theme))
                    scope.launch { snackbarHostState.showSnackbar("已保存") }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存") }
        }
    }
}

/**
 * Single-line, full-width outlined field. The transformation defaults to none, and only the API
 * key passes one.
 */
@Composable
private fun SettingField(
    label: String,
    value: String,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth(),
    )
}
