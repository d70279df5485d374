package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared instances. lambda-3 takes no RowScope, so it cannot fill a button slot.
 */
object ComposableSingletons_UpdateCheckDialog {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Aggiorna") }
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Più tardi") }
    val `lambda-3`: @Composable () -> Unit = { Text("Aggiornamento disponibile") }
}
