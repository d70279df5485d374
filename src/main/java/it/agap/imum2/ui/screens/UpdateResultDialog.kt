/*
 * Shows the result of an update check in an alert dialog, picking its title, body and buttons from
 * an error message, the site version and a newer-version flag. An error message takes precedence
 * over the other two. Only when isNew is true does confirming open the download page through
 * UpdateHelper.
 */
package it.agap.imum2.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import it.agap.imum2.UpdateHelper

/**
 * Dialog che mostra il risultato del controllo aggiornamenti.
 * Parametri opzionali così funziona sia in caso di successo che di errore.
 */
@Composable
fun UpdateResultDialog(
    siteVersion: String?,
    isNew: Boolean?,
    errorMessage: String?,
    onDismiss: () -> Unit,
    log: (String) -> Unit
) {
    // Without an error, both siteVersion and isNew must be set, or nothing is drawn; for example,
    // siteVersion "2.1" with isNew null renders no dialog.
    if (siteVersion == null && errorMessage == null) return
    if (isNew == null && errorMessage == null) return
    val context = LocalContext.current

    val title = when {
        errorMessage != null -> "Update check failed"
        isNew == true -> "Update available"
        else -> "No update available"
    }

    val body = when {
        errorMessage != null -> errorMessage
        isNew == true -> "A new version $siteVersion is available."
        else -> "No newer version found (site: ${siteVersion ?: "n/a"})."
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            if (isNew == true) {
                // The download page is opened before onDismiss, so the dialog closes only after
                // the launch has been attempted.
                TextButton(onClick = {
                    UpdateHelper.openDownloadPage(context, log)
                    onDismiss()
                }) { Text("Aggiorna") }
            } else {
                TextButton(onClick = onDismiss) { Text("Ok") }
            }
        },
        dismissButton = {
            if (isNew == true) {
                // Cancel appears only next to the update button; otherwise the dialog offers a
                // single Ok.
                TextButton(onClick = onDismiss) { Text("Annulla") }
            }
        }
    )
}
