/*
 * Supplies shared composable lambdas for the settings screen: two button bodies that pair an icon
 * with a label for importing and exporting a mailboxes file, plus a small minus sign and plus
 * icon.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared instances. importButtonContent and exportButtonContent need a RowScope receiver.
 */
object ComposableSingletons_SettingsScreen {
    /**
     * Both button bodies use a 20dp icon and an 8dp spacer, so the import and export buttons line
     * up; changing one without the other breaks the match.
     */
    val importButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Import mailboxes file", style = MaterialTheme.typography.labelLarge)
    }
    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Export mailboxes file", style = MaterialTheme.typography.labelLarge)
    }
    /**
     * Drawn as text in titleMedium rather than as an icon, so its size follows the typography
     * while plusIcon stays fixed at 16dp.
     */
    val minusSign: @Composable () -> Unit = {
        Text("\u2212", style = MaterialTheme.typography.titleMedium)
    }
    val plusIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
