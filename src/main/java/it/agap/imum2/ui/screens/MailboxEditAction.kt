/*
 * Builds a no-argument callback that passes this mailbox's id to the edit handler.
 */
package it.agap.imum2.ui.screens

import it.agap.imum2.model.Mailbox

fun MailboxEditAction(mailbox: Mailbox, onEditSingle: (mailboxId: String) -> Unit): () -> Unit = {
    onEditSingle(mailbox.id)
}
