package it.agap.imum2.ui.screens

import androidx.compose.runtime.Composable
import it.agap.imum2.model.AppSettings

@Composable
fun SettingsScreen(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
) {
    // PLACEHOLDER
}
