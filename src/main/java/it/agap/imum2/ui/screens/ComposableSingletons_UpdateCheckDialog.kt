package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared instances. updateAvailableTitle takes no RowScope, so it cannot fill a button slot.
 */
object ComposableSingletons_UpdateCheckDialog {
    val updateText: @Composable RowScope.() -> Unit = { Text("Aggiorna") }
    val laterText: @Composable RowScope.() -> Unit = { Text("Più tardi") }
    val updateAvailableTitle: @Composable () -> Unit = { Text("Aggiornamento disponibile") }
}
