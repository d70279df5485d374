/*
 * Builds a callback that requests a refresh by storing this mailbox's id.
 */
package it.agap.imum2.ui.screens

import androidx.compose.runtime.MutableState
import it.agap.imum2.model.Mailbox

fun SetRefreshIdAction(mailbox: Mailbox, refreshId: MutableState<String?>): () -> Unit = {
    refreshId.value = mailbox.id
}
