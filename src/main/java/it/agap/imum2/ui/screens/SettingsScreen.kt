/*
 * Renders the settings page as a scrolling column of steppers, buttons and switches, and reports
 * each setting change to the caller as a new AppSettings copy through onSettingsChanged instead of
 * holding the settings itself. Its only local state is two flags. One decides whether the
 * password-creation dialog is shown, the other whether ProtectionGate is shown. The password
 * switch sets one of these flags, and the chosen dialog's callback clears it before reporting any
 * change. Import and export clicks go straight to the caller's callbacks.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.agap.imum2.model.AppSettings
import it.agap.imum2.ui.dialogs.CreatePasswordDialog
import it.agap.imum2.ui.dialogs.ProtectionGate

/**
 * Refresh interval and alert threshold, import/export of the accounts, and password view protection.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onSettingsChanged: (AppSettings) -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
) {
    // The flags live in remember, so they survive recomposition but are lost when this screen
    // leaves composition. While a flag is true, its dialog is composed along with the column.
    var showCreate by remember { mutableStateOf(false) }
    var showUnlock by remember { mutableStateOf(false) }
    if (showCreate) {
        // The new password and the enabled flag go out in the same copy, so the caller gets both
        // in one update.
        CreatePasswordDialog(
            onCreate = {
                showCreate = false
                onSettingsChanged(settings.copy(passwordViewProtectionPassword = it, passwordProtectionEnabled = true))
            },
            onDismiss = { showCreate = false },
        )
    }
    // Turning protection off needs the general password (or biometrics) first.
    if (showUnlock) {
        // On success only passwordProtectionEnabled is cleared; the stored password stays in the
        // copied settings.
        ProtectionGate(
            settings = settings,
            onSuccess = { showUnlock = false; onSettingsChanged(settings.copy(passwordProtectionEnabled = false)) },
            onDismiss = { showUnlock = false },
        )
    }

    // verticalScroll keeps the lower rows reachable when the screen is short, and spacedBy(12.dp)
    // sets the gap between rows.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Steps of 5 minutes; under 15 the timer does not run, so 0 means no automatic refresh.
        StepperRow("Refresh interval (min)", settings.refreshIntervalMinutes,
            onMinus = { onSettingsChanged(settings.copy(refreshIntervalMinutes = (settings.refreshIntervalMinutes - 5).coerceAtLeast(0))) },
            onPlus = { onSettingsChanged(settings.copy(refreshIntervalMinutes = settings.refreshIntervalMinutes + 5)) })
        // The two coerce calls keep the threshold within 0..100: 100 plus 5 stays 100, and 3 minus
        // 5 becomes 0. The refresh interval above has only the floor of 0.
        StepperRow("Alert threshold (%)", settings.occupationThreshold,
            onMinus = { onSettingsChanged(settings.copy(occupationThreshold = (settings.occupationThreshold - 5).coerceAtLeast(0))) },
            onPlus = { onSettingsChanged(settings.copy(occupationThreshold = (settings.occupationThreshold + 5).coerceAtMost(100))) })
        // Both buttons only forward the click; what import or export does is left to the caller.
        Button(onClick = onImport, content = ComposableSingletons_SettingsScreen.importButtonContent)
        Button(onClick = onExport, content = ComposableSingletons_SettingsScreen.exportButtonContent)
        // The switch does not flip by itself here. Turning it on opens the create dialog and
        // turning it off opens the gate, and the checked state changes only when the caller passes
        // back new settings.
        SwitchRow("Password protection", settings.passwordProtectionEnabled) { if (it) showCreate = true else showUnlock = true }
        // Biometrics is reported directly, with no dialog in between.
        SwitchRow("Biometrics", settings.biometricProtectionEnabled) {
            onSettingsChanged(settings.copy(biometricProtectionEnabled = it))
        }
    }
}

@Composable
private fun StepperRow(label: String, value: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The label takes the leftover width through weight(1f), and the value sits in a fixed 40.dp
    // box, so the buttons do not move as the number of digits changes.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        IconButton(onClick = onMinus, content = ComposableSingletons_SettingsScreen.minusSign)
        Text("$value", modifier = Modifier.width(40.dp), textAlign = TextAlign.Center)
        IconButton(onClick = onPlus, content = ComposableSingletons_SettingsScreen.plusIcon)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Same layout as StepperRow; the switch shows checked as given and passes the requested value
    // to the callback without storing it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
