/*
 * Groups fixed composable lambdas for the mailbox screen: a stop button body, the delete
 * confirmation dialog's title, text and buttons, and an overflow menu's icon with refresh, edit
 * and delete entries. Each is a val in an object, so its lambda is built once and every caller
 * shares the same instance. The RowScope ones fit only slots that supply a row receiver, such as
 * button content.
 */
package it.agap.imum2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.agap.imum2.ui.theme.statusRed

object ComposableSingletons_MailboxesScreen {
    /**
     * The icon is sized to 16dp with a 4dp gap so it sits beside the label inside a button row,
     * and its contentDescription is null since the text already names the action.
     */
    val stopButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Stop", style = MaterialTheme.typography.labelLarge)
    }
    val deleteDialogTitle: @Composable () -> Unit = {
        Text("Conferma eliminazione")
    }
    val deleteDialogText: @Composable () -> Unit = {
        Text("Sei sicuro di voler rimuovere questa casella di posta?")
    }
    /**
     * Same red label as deleteMenuText, but with a RowScope receiver, so the two are not
     * interchangeable.
     */
    val deleteDialogConfirmText: @Composable RowScope.() -> Unit = {
        Text("Elimina", color = statusRed)
    }
    val deleteDialogCancelText: @Composable RowScope.() -> Unit = {
        Text("Annulla")
    }
    /**
     * In this file only the menu icon carries a content description, because it stands alone with
     * no text label beside it.
     */
    val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Menu")
    }
    val refreshMenuText: @Composable () -> Unit = {
        Text("Aggiorna")
    }
    val refreshMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null)
    }
    val editMenuText: @Composable () -> Unit = {
        Text("Modifica")
    }
    val editMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null)
    }
    val deleteMenuText: @Composable () -> Unit = {
        Text("Elimina", color = statusRed)
    }
    /**
     * The tint matches the statusRed label in deleteMenuText.
     */
    val deleteMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, tint = statusRed)
    }
}
