/*
 * Starts a refresh of one mailbox when the shared refresh id matches this row, then snaps the
 * swiped row back and clears the id.
 */
package it.agap.imum2.ui.screens

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import it.agap.imum2.model.Mailbox
import kotlinx.coroutines.delay

@Composable
fun MailboxRefreshEffect(
    mailbox: Mailbox,
    onRefreshSingle: (mailboxId: String) -> Unit,
    dismissState: SwipeToDismissBoxState,
    refreshId: MutableState<String?>,
) {
    LaunchedEffect(refreshId.value) {
        // Only the mailbox whose refresh was requested reacts
        if (refreshId.value != mailbox.id) return@LaunchedEffect
        onRefreshSingle(mailbox.id)
        // The row stays swiped for 300 ms after the refresh call before being reset.
        delay(300)
        dismissState.reset()
        // Clearing the id reruns every keyed effect, which each return early because null matches
        // no mailbox id.
        refreshId.value = null
    }
}
