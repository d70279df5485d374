/*
 * Immutable in-memory snapshot of app settings and configured mailbox accounts.
 */
package it.agap.imum2.data

import it.agap.imum2.model.AppSettings
import it.agap.imum2.model.Mailbox

data class AppData(
    val settings: AppSettings      = AppSettings(),
    val accounts: List<Mailbox>    = emptyList()
)
