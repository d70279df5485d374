/*
 * Builds a callback that passes this mailbox's id to the selection toggle handler.
 */
package it.agap.imum2.ui.screens

import it.agap.imum2.model.Mailbox

fun ToggleSelectionAction(mailbox: Mailbox, onToggleSelection: (mailboxId: String) -> Unit): () -> Unit = {
    onToggleSelection(mailbox.id)
}
