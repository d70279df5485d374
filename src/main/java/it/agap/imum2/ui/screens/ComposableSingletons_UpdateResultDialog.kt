/*
 * Holds three shared button labels, each a RowScope lambda so it can fill a button's content slot
 * directly.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons_UpdateResultDialog {
    val openSiteText: @Composable RowScope.() -> Unit = { Text("Open site") }
    val okText: @Composable RowScope.() -> Unit = { Text("OK") }
    val laterText: @Composable RowScope.() -> Unit = { Text("Later") }
}
