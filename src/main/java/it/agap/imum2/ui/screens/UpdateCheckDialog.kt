package it.agap.imum2.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import it.agap.imum2.UpdateHelper
import it.agap.imum2.model.VersionInfo

/**
 * Dialog che viene mostrato quando il sito ha una versione
 * PIÙ NUOVA di quella installata.
 * All'utente è richiesto esplicitamente il download dalla pagina configurata.
 */
@Composable
fun UpdateCheckDialog(
    info: VersionInfo?,
    onDismiss: () -> Unit,
    log: (String) -> Unit
) {
    // Nothing is composed unless a version was fetched and it is newer than the installed one.
    if (info == null || !info.isNewVersion) return
    val context = LocalContext.current

    // The empty handler keeps the dialog open on outside taps and back; only the two buttons call
    // onDismiss.
    AlertDialog(
        onDismissRequest = { /* non cliccabile fuori */ },
        title = { Text("Aggiornamento disponibile") },
        text = {
            Text("È disponibile la versione ${info.siteVersion}.\nVuoi aggiornare l'app?")
        },
        confirmButton = {
            TextButton(onClick = {
                UpdateHelper.openDownloadPage(context, log)
                onDismiss()
            }) { Text("Aggiorna") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annulla") }
        }
    )
}
