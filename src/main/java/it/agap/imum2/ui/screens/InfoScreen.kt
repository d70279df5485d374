/*
 * Shows the app's identity and version, a button that asks the caller to check for updates, and a
 * switch that shows or hides a scrolling log. All state comes from the caller; the screen only
 * reports the button press and the switch's new value.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.agap.imum2.R

/**
 * App icon, name and version, the update check, and the log panel.
 */
@Composable
fun InfoScreen(
    version: String,
    showLog: Boolean,
    onToggleLog: (Boolean) -> Unit,
    logLines: List<String>,
    onCheckUpdate: () -> Unit,
    isCheckingUpdate: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(72.dp)) { ComposableSingletons_InfoScreen.appIcon() }
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        Text("Version $version", style = MaterialTheme.typography.bodyMedium)
        // Disabled while a check runs, so repeated taps do not start another one, and its label
        // changes to show that the check is running.
        Button(onClick = onCheckUpdate, enabled = !isCheckingUpdate) {
            Text(if (isCheckingUpdate) "Checking…" else "Check update")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show log", modifier = Modifier.padding(end = 8.dp))
            Switch(checked = showLog, onCheckedChange = onToggleLog)
        }
        // The list state is created inside this branch, so turning the log off and on again starts
        // it from a fresh state.
        if (showLog) {
            val listState = rememberLazyListState()
            // Keeps the newest line in view as lines arrive.
            LaunchedEffect(logLines.size) {
                // The effect is keyed on the line count, so it runs whenever lines are added or
                // removed. With 5 lines it scrolls to index 4; an empty log is skipped because the
                // index would be -1.
                if (logLines.isNotEmpty()) listState.scrollToItem(logLines.size - 1)
            }
            // weight(1f) lets the log take all the height left in the column below the controls.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(4.dp),
            ) {
                // No key is given, so lines are identified by position.
                items(logLines) { line ->
                    Text(line, fontFamily = FontFamily.Monospace, fontSize = 10.sp, lineHeight = 12.sp)
                }
            }
        }
    }
}
