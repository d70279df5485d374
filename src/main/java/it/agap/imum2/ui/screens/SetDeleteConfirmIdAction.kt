/*
 * Builds a callback that marks this mailbox as the one awaiting delete confirmation.
 */
package it.agap.imum2.ui.screens

import androidx.compose.runtime.MutableState
import it.agap.imum2.model.Mailbox

fun SetDeleteConfirmIdAction(mailbox: Mailbox, deleteConfirmId: MutableState<String?>): () -> Unit = {
    deleteConfirmId.value = mailbox.id
}
